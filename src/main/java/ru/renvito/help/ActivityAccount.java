/*
 * Edits four profile text fields shown over a loaded background image. On first launch the fields
 * are filled from the private preferences file named by P.CONFIG. After recreation they are
 * restored from the saved Bundle through P helpers, so unsaved edits survive. doSave writes the
 * fields back under the same keys and closes the screen, and onDestroy releases the activity's
 * drawables.
 */
package ru.renvito.help;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.renvito.help.tools.BackgroundCreator;

public class ActivityAccount extends AppCompatActivity {

    EditText etName, etSurname, etPhone, etType;
    LinearLayout llRoot;

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        setContentView(R.layout.activity_account);

        llRoot = (LinearLayout) findViewById(R.id.llRoot);
        // bcb is a field initializer, so it already exists when onCreate runs. It posts the
        // background change to the UI thread with runOnUiThread before touching llRoot.
        BackgroundCreator.create("back1.jpg", this, bcb);

        setTitle(R.string.main_menu_account);

        etName = (EditText) findViewById(R.id.etName);
        etSurname = (EditText) findViewById(R.id.etSurname);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etType = (EditText) findViewById(R.id.etType);

        // onSaveInstanceState passes the fields in the same array order, so the two arrays must
        // stay in step.
        if (sis != null) {
            P.restoreAllObjects(sis, new Object[]{etName, etSurname, etPhone, etType});
        } else {
            SharedPreferences sp = getSharedPreferences(P.CONFIG, MODE_PRIVATE);
            // A missing key yields empty text. These key names must match the ones written in
            // doSave.
            etName.setText(sp.getString("etName", ""));
            etSurname.setText(sp.getString("etSurname", ""));
            etPhone.setText(sp.getString("etPhone", ""));
            etType.setText(sp.getString("etType", ""));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        P.unbindDrawables(this);
    }

    BackgroundCreator.Callback bcb = new BackgroundCreator.Callback() {
        @Override
        public void onLoaded(Bitmap bitmap) {
            // A null bitmap leaves the layout's own background in place.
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the current edits so that onCreate can restore them when sis is non-null.
        P.saveAllObjects(outState, new Object[]{etName, etSurname, etPhone, etType});
    }

    /**
     * commit writes the preferences synchronously, so the values are stored before finish closes
     * the screen.
     */
    public void doSave(View v) {
        getSharedPreferences(P.CONFIG, MODE_PRIVATE)
                .edit()
                .putString("etName", etName.getText().toString())
                .putString("etSurname", etSurname.getText().toString())
                .putString("etPhone", etPhone.getText().toString())
                .putString("etType", etType.getText().toString())
                .commit();
        finish();
    }
}
