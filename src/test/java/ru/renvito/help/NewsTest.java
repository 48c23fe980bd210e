/*
 * Tests the news tab against a stub wall: the first page of 50 posts newest first with previews,
 * loading the rest on reaching the end, and reloading after a refresh interval when the post count
 * grows. It also tests a post's page, where a link tap opens the browser, a drag keeps the page
 * and a tap closes it.
 */
package ru.renvito.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renvito.help.tools.NewsItem;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /** The wall's texts as the VK stand-in holds them, newest first. */
    static List<String> wallTexts() throws Exception {
        // The stub keys its post arrays by the owner id string resource.
        JSONArray posts = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/wall.json")), "UTF-8"))
                .getJSONArray(Device.app().getString(R.string.news_owner_id));
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++)
            sorted.add(posts.getJSONObject(i));
        // Sorting by date descending, with optLong reading a missing date as 0, gives the order
        // the list shows.
        sorted.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        List<String> texts = new ArrayList<>();
        for (JSONObject post : sorted)
            texts.add(post.optString("text"));
        return texts;
    }

    static int imageWidth(ImageView view) {
        Drawable drawable = view.getDrawable();
        // -1 while no bitmap is set, so a wait on a width keeps polling until the image loads.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    static String textOf(View row) {
        return ((TextView) row.findViewById(R.id.tvText)).getText().toString();
    }

    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    ActivityMain main;

    ListView openNewsTab() throws Exception {
        main = Device.launch(null);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ListView list = (ListView) main.findViewById(R.id.lvNews);
        // The first page is ready once the adapter holds 50 items.
        Device.waitFor("the first page", () -> list.getAdapter().getCount() == 50);
        return list;
    }

    @Test
    public void wallPagesBothWaysAndRefreshesOnANewCount() throws Exception {
        List<String> wall = wallTexts();
        ListView list = openNewsTab();
        for (int i = 0; i < 3; i++)
            assertEquals(wall.get(i), textOf(list.getChildAt(i)));
        ImageView preview = (ImageView) list.getChildAt(0).findViewById(R.id.ivPreview);
        // A 75-pixel-wide bitmap shows the preview has loaded.
        Device.waitFor("the preview image", () -> imageWidth(preview) == 75);

        // Selecting row 49, the last of the first page, loads the next page, which brings the
        // count to every post in the stub.
        list.setSelection(49);
        Device.waitFor("the next page", () -> list.getAdapter().getCount() == wall.size());
        assertEquals(wall.get(wall.size() - 1), ((NewsItem) list.getAdapter().getItem(wall.size() - 1)).text);

        FragmentNews news = (FragmentNews) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        // The list shrinks to the lowered count at once; one refresh interval later the fragment
        // reloads a first page of 50 and its counter returns to the full size.
        news.ebc.update(wall.size() - 1); // the list as it was before the newest post came
        Device.idle();
        assertEquals(wall.size() - 1, list.getAdapter().getCount());
        Device.advance(P.NEWS_REFRESH_LIST_INTERVAL);
        Device.waitFor("the reloaded list", () -> list.getAdapter().getCount() == 50);
        assertEquals(wall.size(), news.ebc.getAllItemsCount());
    }

    @Test
    public void rowOpensItsPageWhichATapClosesAndADragDoesNot() throws Exception {
        List<String> wall = wallTexts();
        ListView list = openNewsTab();
        // Clicking the first row must start the page activity for the newest post.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        ActivityNewsPage page = Device.follow(main, ActivityNewsPage.class);
        assertEquals(wall.get(0), ((TextView) page.findViewById(R.id.tvText)).getText().toString());
        ImageView image = (ImageView) page.findViewById(R.id.ivImage);
        // The post's full image is the 604-pixel-wide one, loaded after the page opens.
        Device.waitFor("the post's image", () -> imageWidth(image) == 604);

        TextView text = (TextView) page.findViewById(R.id.tvText);
        Spanned spanned = (Spanned) text.getText();
        URLSpan link = spanned.getSpans(0, spanned.length(), URLSpan.class)[0];
        // Aims at the link's middle character: x is its horizontal offset in the layout plus
        // padding, y one pixel above its line's baseline, so the touch lands on the link's text.
        int inLink = (spanned.getSpanStart(link) + spanned.getSpanEnd(link)) / 2;
        Layout layout = text.getLayout();
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(inLink);
        float y = text.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(inLink)) - 1;
        touch(text, MotionEvent.ACTION_DOWN, x, y);
        touch(text, MotionEvent.ACTION_UP, x, y);
        Device.idle();
        assertEquals(link.getURL(), shadowOf(page).getNextStartedActivity().getDataString());
        // The link starts a view of its URL without finishing the page.
        assertFalse(page.isFinishing());

        View area = page.findViewById(R.id.rl);
        // A vertical drag of three motion-sensitivity units must not close the page, while a 2 by
        // 1 pixel move counts as a tap and does.
        float drag = 3 * page.getResources().getDimensionPixelSize(R.dimen.motion_sensitivity);
        touch(area, MotionEvent.ACTION_DOWN, 50, 50);
        touch(area, MotionEvent.ACTION_UP, 50, 50 + drag);
        assertFalse(page.isFinishing());
        touch(area, MotionEvent.ACTION_DOWN, 50, 50);
        touch(area, MotionEvent.ACTION_UP, 52, 51);
        assertTrue(page.isFinishing());
    }
}
