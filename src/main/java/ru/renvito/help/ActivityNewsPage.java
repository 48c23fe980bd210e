/*
 * Displays one news item's text and image, and closes on a tap. The text and image URL come from
 * the launching Intent on first creation and from the saved Bundle afterwards. setTextImage shows
 * the text and requests the image through ImageLoader into ivImage. The scroll view, layout and
 * image forward their touches to onTouchEvent. It records the press point and finishes the
 * activity when the release stays within motionSensitivityPx on both axes.
 */
package ru.renvito.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.renvito.help.tools.ImageLoader;
import ru.renvito.help.tools.ImageLoaderToImageView;
import ru.renvito.help.tools.NewsItem;

public class ActivityNewsPage extends AppCompatActivity {
    TextView tvText;
    ImageView ivImage;
    /**
     * A pixel threshold taken from a dimension resource. A release this far or farther on either
     * axis does not count as a tap.
     */
    float motionSensitivityPx;
    /**
     * The press coordinates, recorded on ACTION_DOWN and compared on ACTION_UP.
     */
    float sx, sy;
    String text, image_url;
    /**
     * An image size index derived from the screen width by NewsItem.getImageNumByWidth.
     */
    int scrWnum;

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);

        motionSensitivityPx = getResources().getDimensionPixelSize(R.dimen.motion_sensitivity);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        scrWnum = NewsItem.getImageNumByWidth(dm.widthPixels);

        setContentView(R.layout.activity_news_page);

        findViewById(R.id.sv).setOnTouchListener(otlCommon);
        findViewById(R.id.rl).setOnTouchListener(otlCommon);

        ivImage = (ImageView)findViewById(R.id.ivImage);
        ivImage.setOnTouchListener(otlCommon);

        tvText = (TextView)findViewById(R.id.tvText);
        tvText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNewsPage.this.finish();
            }
        });
        // LinkMovementMethod lets links inside the text respond to touches, alongside the click
        // listener that closes the page.
        tvText.setMovementMethod(LinkMovementMethod.getInstance());

        // Either source may lack a key, which leaves that field null; setTextImage skips null
        // values.
        if (sis == null) {
            Intent i = this.getIntent();
            text = i.getStringExtra("text");
            image_url = i.getStringExtra("image_url");
        } else {
            text = sis.getString("text");
            image_url = sis.getString("image_url");
        }

        setTextImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two keys are read back in onCreate whenever sis is non-null.
        outState.putString("text", text);
        outState.putString("image_url", image_url);
    }


    View.OnTouchListener otlText = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return v.onTouchEvent(event) || ActivityNewsPage.this.onTouchEvent(event);
        }
    };

    View.OnTouchListener otlCommon = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return ActivityNewsPage.this.onTouchEvent(event);
        }
    };

    // A tap (release near the press point) closes the page
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean found = false;
        int eaction =  event.getAction();
        // ACTION_DOWN is always reported as consumed, so the rest of the gesture, including
        // ACTION_UP, keeps arriving here.
        if (eaction == MotionEvent.ACTION_DOWN) {
            sx = event.getX();
            sy = event.getY();
            found = true;
        } else if (eaction == MotionEvent.ACTION_UP) {
            // Example with a threshold of 20 px: a press at (100, 200) released at (110, 215)
            // gives dx 10 and dy 15, both under 20, so the page closes. A release at (100, 230)
            // gives dy 30 and falls through to the superclass.
            float dx = Math.abs(event.getX() - sx);
            float dy = Math.abs(event.getY() - sy);
            if (dx < motionSensitivityPx && dy < motionSensitivityPx) {
                finish();
                found = true;
            }
        }
        if (!found)
            found = super.onTouchEvent(event);
        return found;
    }


    void setTextImage() {
        if (text != null)
            tvText.setText(text);
        // Clearing the image first means the view shows nothing until the loader delivers. It
        // stays empty when image_url is null.
        ivImage.setImageBitmap(null);
        // Passes the app-wide UI handler, an ImageLoaderToImageView bound to ivImage, and the
        // name/value pair "Cache-Control" and "max-age=0" along with the URL.
        if (image_url != null)
            ImageLoader.getImage(
                    App.inst().uiHandler(),
                    image_url,
                    new ImageLoaderToImageView(App.inst().getResources(), ivImage, null, 0),
                    "Cache-Control",
                    "max-age=0");
    }

}
