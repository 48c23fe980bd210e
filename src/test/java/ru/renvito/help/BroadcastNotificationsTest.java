/*
 * Drives the broadcast reminder chain: the alarm set on first start fires and starts PeriodicSvc
 * under a wake lock, the service checks the schedule and posts notification 1 for the program on
 * air, and that notification's intent opens the radio tab and plays. Helpers fire the alarm, run
 * the service until it stops itself and read a notification's title.
 */
package ru.renvito.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v7.app.NotificationCompat;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BroadcastNotificationsTest {
    SharedPreferences prefs;
    ShadowNotificationManager notifications;

    @Before
    public void install() throws Exception {
        Device.install();
        prefs = Device.app().getSharedPreferences("appconfig", 0);
        notifications = shadowOf(App.getNotificationManager());
    }

    /** Fires the alarm that the first start scheduled and returns the service start it led to. */
    static Intent fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The next pending alarm must carry the START_SPR action; idling after firing it lets its
        // receiver start the service.
        assertEquals("ru.renvito.help.START_SPR", shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms.fireAlarm(alarm);
        Device.idle();
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(PeriodicSvc.class.getName(), started.getComponent().getClassName());
        return started;
    }

    static void runService(Intent started) throws InterruptedException {
        PeriodicSvc service = Robolectric.buildService(PeriodicSvc.class, started).create().get();
        // The schedule check counts as done once the service stops itself, within the
        // twenty-second limit of waitFor.
        Device.waitFor("the schedule check", () -> shadowOf(service).isStoppedBySelf());
    }

    static String title(Notification notification) {
        // A missing notification gives a null title, so assertions compare instead of throwing.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void alarmRunsTheServiceWhichNotifiesTheBroadcastOnAirOnce() throws Exception {
        // Broadcast notifications must already be on in a fresh install, with no setting changed.
        assertTrue(prefs.getBoolean("cbNotifyBroadcasts", false));
        Intent started = fireAlarm();
        // The wake lock is held from the firing until the service run ends, as the next wait
        // checks.
        assertTrue("the alarm keeps the phone awake", SchedulerPeriodicReceiver.wl.isHeld());
        runService(started);
        Device.waitFor("the wake lock released", () -> !SchedulerPeriodicReceiver.wl.isHeld());
        // The first entry of the stub schedule is expected as the program on air.
        JSONObject onAir = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/schedule.json")), "UTF-8"))
                .getJSONObject(0);
        assertTrue(new JSONObject(prefs.getString("joLocal", null)).getJSONArray("list").length() > 0);
        Notification notification = notifications.getNotification(1);
        assertEquals(onAir.getString("title"), title(notification));
        assertEquals(onAir.getString("descr"), notification.extras.getString(Notification.EXTRA_TEXT));

        // A second run with the same intent must not post that program again, so each broadcast is
        // announced once.
        App.getNotificationManager().cancelAll();
        runService(started);
        assertNotEquals(onAir.getString("title"), title(notifications.getNotification(1)));
    }

    @Test
    public void runWithNothingOnAirClearsTheNotification() throws Exception {
        long now = System.currentTimeMillis();
        // A past program: interval -3 * 3600 = -10800 and local_spot_time 10,800,000 ms before
        // now.
        JSONObject past = new JSONObject().put("id", 7).put("title", "Night talk").put("descr", "Over")
                .put("interval", -3 * 3600).put("duration", 60).put("local_spot_time", now - 3 * 3600 * 1000);
        prefs.edit().putString("joLocal", new JSONObject().put("hash", "h").put("list", new JSONArray().put(past)).toString())
                .putLong("nextListChecktime", now + 3600 * 1000).commit();
        // A notification is posted by hand so that the run has one to clear.
        App.getNotificationManager().notify(1, new NotificationCompat.Builder(Device.app())
                .setSmallIcon(R.drawable.broadcast_notify_small).setContentTitle("Night talk").build());

        runService(new Intent(Device.app(), PeriodicSvc.class));
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void notificationOpensTheRadioTabAndStartsTheRadio() throws Exception {
        // Gives the station URL an hour-long duration and no preparation delay in the media player
        // shadow, so the radio can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(P.RADIO_STATION_URL),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        runService(fireAlarm());
        Intent open = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        // The broadcast shortcut extra makes the main screen open tab index 3.
        assertEquals("broadcast", open.getStringExtra("shortcut"));

        ActivityMain main = Device.start(ActivityMain.class, open);
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // 500 ms of looper time pass before polling the static player until it reports playing.
        Device.advance(500);
        Device.waitFor("the radio playing", () -> FragmentRadio.mpRadio != null && FragmentRadio.mpRadio.isPlaying());
    }
}
