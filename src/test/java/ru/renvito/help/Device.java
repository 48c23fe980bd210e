package ru.renvito.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the device around the app: grants the manifest's permissions as an install does, starts
 * activities the way the system would and runs the main looper.
 */
final class Device {
    private Device() {}

    static App app() {
        // Casts to App, so the test application must be the app's own class.
        return (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the app as a fresh process finds it: the manifest's permissions granted and no
     * player, load or service run left over from an earlier test.
     */
    static void install() throws Exception {
        // These statics outlive a single test in the same JVM. A player or running flag left from
        // an earlier test would change what the next test sees.
        FragmentRadio.mpRadio = null;
        FragmentRadio.doStartOnShow = false;
        ActivityRadioArchive.mp = null;
        PeriodicSvc.isWorkingNow = false;
        Application app = RuntimeEnvironment.getApplication();
        // Grants everything the manifest requests, so no denied-permission path is taken.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Grants the permissions and launches the app through the manifest's launcher intent. */
    static ActivityController<ActivityMain> launchController(String shortcut) throws Exception {
        install();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (shortcut != null)
            intent.putExtra("shortcut", shortcut);
        // Fails if the manifest's launcher activity is no longer ActivityMain.
        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        // Runs what creation posted before the caller looks at the screen.
        idle();
        return controller;
    }

    static ActivityMain launch(String shortcut) throws Exception {
        return launchController(shortcut).get();
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that {@code from} asked the system for, which must be {@code cls}. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Consumes the next started intent. Two follows need two starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    static void idle() {
        // Runs only tasks that are due now and does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on by the given time. */
    static void advance(long millis) {
        // Moves the paused looper clock forward and runs the delayed tasks that become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while the app's threads do their work. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Real time, 20 s. Worker threads run on the wall clock, not on the looper's clock.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for " + what);
            // The sleep gives worker threads time, and idle then delivers what they posted to the
            // main thread.
            Thread.sleep(20);
            idle();
        }
    }
}
