/*
 * Starts the about screen and checks its version text. It checks that each of its two links opens
 * a browser view intent on its URL, and that the screen closes on a touch lift but not on the
 * press before it.
 */
package ru.renvito.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void linksOpenTheBrowserAndALiftCloses() {
        ActivityAbout about = Device.start(ActivityAbout.class, null);
        assertEquals("1.4.3", ((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString());

        // Each row holds the link's view id, the string its text must equal and the string
        // resource holding the URL the click must open.
        int[][] links = {{R.id.tvBSRWebSite, R.string.about_radio, R.string.bikeradio_url},
                {R.id.tvAppWebSite, R.string.about_renvito, R.string.renvito_url}};
        for (int[] link : links) {
            TextView tv = (TextView) about.findViewById(link[0]);
            assertEquals(about.getString(link[1]), tv.getText().toString());
            tv.performClick();
            Intent browser = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(about.getString(link[2]), browser.getDataString());
        }

        long now = SystemClock.uptimeMillis();
        about.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 400, 0));
        // Both events fall at x 5, y 400; the press alone must leave the activity open, and only
        // the following lift finishes it.
        assertFalse(about.isFinishing());
        about.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 400, 0));
        assertTrue(about.isFinishing());
    }
}
