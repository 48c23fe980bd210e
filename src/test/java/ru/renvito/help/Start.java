package ru.renvito.help;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the device would and writes its window to target/start.png. Run by the
 * README's start command; surefire does not pick it up by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Draws the launched window into target/start.png; only the README's start command runs this.
     */
    @Test
    public void start() throws Exception {
        Activity activity = Device.launch(null);
        // Gives background work about 3 s of real time, idling the main looper between sleeps so
        // posted results reach the views before drawing.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            Device.idle();
        }
        View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes this draw produce real pixels at the decor view's laid-out
        // size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png.getAbsolutePath());
    }
}
