package ru.renvito.help;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Explains what the app's tabs do; opened from the main menu.
 */
public class ActivityHelp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // The title reuses the main menu entry that opens this screen.
        setTitle(R.string.main_menu_help);
    }
}
