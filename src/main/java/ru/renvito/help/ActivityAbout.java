/*
 * Shows the app version and two link labels on an about screen, and closes the screen when a
 * finger lifts. onCreate fills in the version text and calls prepareLink once per label.
 * prepareLink stores each target URL in the view's tag, so one shared click listener can read it
 * back and open it in a browser.
 */
package ru.renvito.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ActivityAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
        tvAppVersion.setText(BuildConfig.VERSION_NAME);

        prepareLink(R.id.tvBSRWebSite, R.string.about_radio, R.string.bikeradio_url);
        prepareLink(R.id.tvAppWebSite, R.string.about_renvito, R.string.renvito_url);
    }

    /**
     * A finger release ends the activity and reports the event as consumed. Every other action
     * goes to the superclass, and its result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean found = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                finish();
                found = true;
                break;
        }
        if (!found)
            found = super.onTouchEvent(event);
        return found;
    }

    /**
     * resId names the TextView, strId gives its caption, and linkStrId names the string resource
     * whose text becomes the URL stored in the tag.
     */
    void prepareLink(int resId, int strId, int linkStrId) {
        TextView tv = (TextView) findViewById(resId);
        tv.setText(strId);
        tv.setTag(getString(linkStrId));
        tv.setOnClickListener(oclGotoLink);
    }

    View.OnClickListener oclGotoLink = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The URL comes from the tag set in prepareLink, so this listener serves only views
            // passed through that method.
            String url = (String) v.getTag();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    };
}
