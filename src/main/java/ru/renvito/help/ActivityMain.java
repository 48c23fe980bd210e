/*
 * Hosts the main screen: a four-tab bar linked to a ViewPager of fragments, profile and menu
 * buttons, a banner ad and a background image. Selecting a tab moves the pager, and swiping a page
 * moves the tab through a TabLayoutOnPageChangeListener, so the two stay linked both ways. A
 * "shortcut" Intent extra, read at creation and in onNewIntent, can jump to the radio page at
 * index 3 and ask FragmentRadio to start playback. The hardware menu key and the menu button open
 * the same popup menu.
 */
package ru.renvito.help;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ru.renvito.help.tools.BackgroundCreator;
import ru.renvito.help.tools.MainPagerAdapter;

public class ActivityMain extends AppCompatActivity {

    ViewPager viewPager;
    RelativeLayout rlRoot;
    View vMenu;
    /**
     * Created in onCreate on the main thread, so it posts work to that thread's looper.
     */
    public Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiHandler = new Handler();

        setContentView(R.layout.activity_main);

        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);

        setTitle(R.string.app_caption);

        findViewById(R.id.ibProfile).setOnClickListener(oclMenuProfile);
        vMenu = findViewById(R.id.ibMenu);
        vMenu.setOnClickListener(oclMenuMenu);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tab order must match the pager adapter's page order, because tab positions are passed
        // straight to setCurrentItem. The radio tab is position 3, which checkIntentParams relies
        // on.
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_layout).setText(R.string.tab_help).setIcon(R.drawable.tab_icon_help));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_layout).setText(R.string.tab_news).setIcon(R.drawable.tab_icon_news));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_layout).setText(R.string.tab_calendar).setIcon(R.drawable.tab_icon_calendar));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_layout).setText(R.string.tab_radio).setIcon(R.drawable.tab_icon_radio));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setOnTabSelectedListener(tlotsl);

        viewPager = (ViewPager) findViewById(R.id.pager);
        final MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Must come after the adapter is set, since checkIntentParams reads and changes the
        // current page.
        checkIntentParams(getIntent());

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        BackgroundCreator.create("back1.jpg", this, bcb);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntentParams(intent);
    }

    void checkIntentParams(Intent intent) {
        String shortcut = intent.getStringExtra("shortcut");
        // Both values switch to page 3, but only "broadcast" sets FragmentRadio.doStartOnShow. If
        // page 3 is already current and FragmentRadio.inst exists, startRadio is also called
        // directly. Example: "broadcast" while on page 0 sets the flag, then moves to page 3. A
        // missing or other extra does nothing.
        if ("radio".equals(shortcut) || "broadcast".equals(shortcut)) {
            if ("broadcast".equals(shortcut)) {
                FragmentRadio.doStartOnShow = true;
                if (viewPager.getCurrentItem() == 3 && FragmentRadio.inst != null)
                    FragmentRadio.inst.startRadio();
            }
            // Skips setCurrentItem when the pager already shows the radio page.
            if (viewPager.getCurrentItem() != 3)
                viewPager.setCurrentItem(3);
        }
    }

    @Override
    protected void onDestroy() {
        ((AdView) findViewById(R.id.adView)).destroy();
        super.onDestroy();
        P.unbindDrawables(this);
    }

    TabLayout.OnTabSelectedListener tlotsl = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // A tab position is used directly as the pager index.
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) { }

        @Override
        public void onTabReselected(TabLayout.Tab tab) { }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bHandled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // Reuses the menu button's handler with vMenu as the anchor, so the popup opens at
                // the menu button either way.
                oclMenuMenu.onClick(vMenu);
                bHandled = true;
                break;
            default:
                // Every other key keeps its default handling, and the superclass result is
                // returned.
                bHandled = super.onKeyUp(keyCode, event);
                break;
        }
        return bHandled;
    }

    View.OnClickListener oclMenuProfile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityMain.this.startActivity(new Intent(ActivityMain.this, ActivityAccount.class));
        }
    };

    View.OnClickListener oclMenuMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new PopupMenu is built on each call, so menu state never carries over between
            // openings.
            PopupMenu popup = new PopupMenu(ActivityMain.this, v);
            popup.setOnMenuItemClickListener(pmomicl);
            popup.inflate(R.menu.main_menu);
            popup.show();
        }
    };

    PopupMenu.OnMenuItemClickListener pmomicl = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returns true only for the about and help items; any other item is reported as
            // unhandled.
            boolean bFound = false;
            if (item.getItemId() == R.id.main_menu_about) {
                ActivityMain.this.startActivity(new Intent(ActivityMain.this, ActivityAbout.class));
                bFound = true;
            } else if (item.getItemId() == R.id.main_menu_help) {
                ActivityMain.this.startActivity(new Intent(ActivityMain.this, ActivityHelp.class));
                bFound = true;
            }
            return bFound;
        }
    };

    BackgroundCreator.Callback bcb = new BackgroundCreator.Callback() {
        @Override
        public void onLoaded(Bitmap bitmap) {
            // A null bitmap leaves the layout's background unchanged. The view is touched only
            // inside runOnUiThread.
            if (bitmap != null) {
                final BitmapDrawable bdBack = new BitmapDrawable(getResources(), bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rlRoot.setBackgroundDrawable(bdBack);
                    }
                });
            }
        }
    };
}
