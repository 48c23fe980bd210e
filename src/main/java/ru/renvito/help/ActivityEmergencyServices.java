/*
 * Shows four emergency service buttons over a background image. setupButton gives each button its
 * phone number from P as a tag and attaches one shared listener. That listener builds a tel: URI
 * from the tag and starts ACTION_DIAL. The background bitmap is applied on the UI thread once
 * loaded, and drawables are released in onDestroy.
 */
package ru.renvito.help;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import ru.renvito.help.tools.BackgroundCreator;

/**
 * Every service button opens the dialer with its number; nothing is called until the user
 * confirms.
 */
public class ActivityEmergencyServices  extends AppCompatActivity {

    LinearLayout llRoot;

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        setContentView(R.layout.activity_emergency_services);

        llRoot = (LinearLayout) findViewById(R.id.llRoot);
        BackgroundCreator.create("back1.jpg", this, bcb);

        setTitle(R.string.emergency_btn);

        setupButton(findViewById(R.id.bPolice), P.PHONE_POLICE);
        setupButton(findViewById(R.id.bAmbulance), P.PHONE_AMBULANCE);
        setupButton(findViewById(R.id.bMOE), P.PHONE_MOE);
        setupButton(findViewById(R.id.bFire), P.PHONE_FIRE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        P.unbindDrawables(this);
    }

    /**
     * The tag is the only place the number is kept, so oclDoService depends on this call having
     * run for the clicked view.
     */
    void setupButton(View view, String phone) {
        view.setOnClickListener(oclDoService);
        view.setTag(phone);
    }

    View.OnClickListener oclDoService = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = (String)v.getTag();
            // Uri.fromParts takes the number as the scheme-specific part and encodes it, so
            // characters in it are escaped rather than read as URI syntax.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
            ActivityEmergencyServices.this.startActivity(intent);
        }
    };

    BackgroundCreator.Callback bcb = new BackgroundCreator.Callback() {
        @Override
        public void onLoaded(Bitmap bitmap) {
            // A null bitmap leaves the layout's own background. The drawable is built here, but it
            // is attached only inside the Runnable on the UI thread.
            if (bitmap != null) {
                final BitmapDrawable bdBack = new BitmapDrawable(getResources(), bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        llRoot.setBackgroundDrawable(bdBack);
                    }
                });
            }
        }
    };
}
