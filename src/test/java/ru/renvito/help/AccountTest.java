/*
 * Checks the profile screen two ways. A profile typed and saved from the main screen's profile
 * button lands in the appconfig preferences and fills the fields on the next opening, while
 * unsaved edits outlive an activity recreate without being written.
 */
package ru.renvito.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static String text(ActivityAccount account, int id) {
        return ((EditText) account.findViewById(id)).getText().toString();
    }

    @Test
    public void savedProfileShowsOnTheNextStart() throws Exception {
        ActivityMain main = Device.launch(null);
        main.findViewById(R.id.ibProfile).performClick();
        ActivityAccount account = Device.follow(main, ActivityAccount.class);
        // A fresh start has no saved profile, so the name field opens empty.
        assertEquals("", text(account, R.id.etName));
        account.etName.setText("Ivan");
        account.etSurname.setText("Petrov");
        account.etPhone.setText("+79000000001");
        account.etType.setText("bike");
        ViewGroup root = account.llRoot;
        ((Button) root.getChildAt(root.getChildCount() - 1)).performClick();
        assertTrue(account.isFinishing());
        assertEquals("Petrov", main.getSharedPreferences("appconfig", 0).getString("etSurname", null));

        main.findViewById(R.id.ibProfile).performClick();
        account = Device.follow(main, ActivityAccount.class);
        assertEquals("Ivan", text(account, R.id.etName));
        assertEquals("Petrov", text(account, R.id.etSurname));
        assertEquals("+79000000001", text(account, R.id.etPhone));
        assertEquals("bike", text(account, R.id.etType));
    }

    @Test
    public void unsavedEditsSurviveRotation() {
        ActivityController<ActivityAccount> controller = Robolectric.buildActivity(ActivityAccount.class).setup();
        controller.get().etName.setText("Anna");
        controller.get().etType.setText("car");
        // Recreate plays the part of a rotation; the restored fields must come from saved instance
        // state, since the last assertion shows nothing reached the preferences.
        controller.recreate();
        assertEquals("Anna", text(controller.get(), R.id.etName));
        assertEquals("car", text(controller.get(), R.id.etType));
        assertEquals("", Device.app().getSharedPreferences("appconfig", 0).getString("etName", ""));
    }
}
