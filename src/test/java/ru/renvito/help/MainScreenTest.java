/*
 * Checks the main screen's navigation: four tabs kept in step with the pager both ways, and the
 * radio shortcut opening the last tab without starting playback. The profile button, the menu
 * button and the hardware menu key open the account, about and help screens.
 */
package ru.renvito.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void fourTabsFollowTapsAndSwipes() throws Exception {
        ActivityMain main = Device.launch(null);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(4, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_radio), tabs.getTabAt(3).getText());
        // The help tab is first, so its query button is visible at launch.
        assertTrue(main.findViewById(R.id.bQuery).isShown());

        tabs.getTabAt(1).select();
        Device.idle();
        assertEquals(1, pager.getCurrentItem());

        // Moving the pager directly must move the selected tab too; each change needs the looper
        // idled before it shows.
        pager.setCurrentItem(2);
        Device.idle();
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    @Test
    public void radioShortcutOpensTheRadioTab() throws Exception {
        ActivityMain main = Device.launch("radio");
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(main.findViewById(R.id.ivPlayStop).isShown());
        // Opening the radio tab by the radio shortcut leaves the player unset, unlike the
        // broadcast notification's shortcut, which starts playback.
        assertEquals(null, FragmentRadio.mpRadio);
    }

    @Test
    public void profileButtonAndMenuOpenTheirScreens() throws Exception {
        ActivityMain main = Device.launch(null);
        main.findViewById(R.id.ibProfile).performClick();
        Device.follow(main, ActivityAccount.class);

        main.findViewById(R.id.ibMenu).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(main.getString(R.string.main_menu_about), menu.findItem(R.id.main_menu_about).getTitle());
        menu.performIdentifierAction(R.id.main_menu_about, 0);
        Device.follow(main, ActivityAbout.class);

        // The menu key's key-up shows the same popup menu, used here to reach the help screen.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.main_menu_help, 0);
        Device.follow(main, ActivityHelp.class);
    }
}
