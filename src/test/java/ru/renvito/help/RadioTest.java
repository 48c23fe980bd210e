/*
 * Robolectric tests of the main activity's radio tab: starting and stopping the live stream, the
 * stream title shown on screen and in notification 1, a stream that fails to open, the volume
 * bar's effect on the player and on saved settings, muting during a call, and the studio call,
 * archive and broadcast alarm buttons. Before each test the station url gets an hour of media info
 * and the activity is launched on the "radio" tab. Playback is observed through the static
 * FragmentRadio.mpRadio.
 */
package ru.renvito.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    ActivityMain main;
    SeekBar volume;

    @Before
    public void openRadioTab() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(P.RADIO_STATION_URL),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        main = Device.launch("radio");
        volume = (SeekBar) main.findViewById(R.id.sbVolume);
    }

    MediaPlayer play() throws InterruptedException {
        main.findViewById(R.id.ivPlayStop).performClick();
        // The button hides while the stream loads, so waiting for it to be visible again as well
        // as for a playing player means loading has finished.
        Device.waitFor("the radio playing", () -> FragmentRadio.mpRadio != null && FragmentRadio.mpRadio.isPlaying()
                && main.findViewById(R.id.ivPlayStop).getVisibility() == View.VISIBLE);
        return FragmentRadio.mpRadio;
    }

    static float volumeOf(MediaPlayer player) {
        // Only the left channel is read; tests expect it to equal the bar's progress divided by
        // 100, so 40 gives 0.4.
        return shadowOf(player).getLeftVolume();
    }

    @Test
    public void playShowsTheStreamTitleAndStopClearsIt() throws Exception {
        // The level is set before play so the new player must pick it up when it starts.
        volume.setProgress(40);
        MediaPlayer player = play();
        assertEquals(0.4f, volumeOf(player), 0.001f);
        ImageView playStop = (ImageView) main.findViewById(R.id.ivPlayStop);
        assertEquals(R.drawable.radio_stop, shadowOf(playStop.getDrawable()).getCreatedFromResId());

        TextView title = (TextView) main.findViewById(R.id.tvTrackTitle);
        Device.waitFor("the track title", () -> title.getText().length() > 0);
        // The stream title is accepted if it matches any line of the playlist stub.
        List<String> playlist = Files.readAllLines(Paths.get("stubs/playlist.txt"));
        assertTrue(title.getText() + " is in the playlist", playlist.contains(title.getText().toString()));
        assertEquals(View.VISIBLE, title.getVisibility());
        ShadowNotificationManager notifications = shadowOf(App.getNotificationManager());
        // Notification 1 carries the same title, and stopping removes it and hides the on-screen
        // title.
        assertEquals(title.getText().toString(), notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        playStop.performClick();
        assertNull(FragmentRadio.mpRadio);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(View.INVISIBLE, title.getVisibility());
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void anUnreachableStreamGivesThePlayButtonBack() throws Exception {
        // The exception is registered after launch but before the click, so only this stream open
        // fails; the progress indicator must hide and the play icon return.
        ShadowMediaPlayer.addException(DataSource.toDataSource(P.RADIO_STATION_URL), new IOException("unreachable"));
        ImageView playStop = (ImageView) main.findViewById(R.id.ivPlayStop);
        playStop.performClick();
        Device.waitFor("the play button", () -> playStop.getVisibility() == View.VISIBLE);
        assertNull(FragmentRadio.mpRadio);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.pbPlay).getVisibility());
        assertEquals(R.drawable.radio_play, shadowOf(playStop.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void callsMuteTheRadioAndTheVolumeBarSetsAndSavesItsLevel() throws Exception {
        volume.setProgress(46);
        MediaPlayer player = play();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Music stream volume goes up to 15; setting it to 7 and sending a headset plug broadcast
        // must leave the bar at 46.
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        main.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        Device.idle();
        assertEquals(46, volume.getProgress());
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing call mutes the player and returning to idle restores the bar's level, 46
        // giving 0.46.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0f, volumeOf(player), 0f);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0.46f, volumeOf(player), 0.001f);

        long t = SystemClock.uptimeMillis();
        float y = volume.getHeight() / 2f;
        // A tap at a quarter of the width should land near 25; the range 5 to 40 allows for
        // padding and the thumb.
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, volume.getWidth() / 4f, y, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, volume.getWidth() / 4f, y, 0));
        int level = volume.getProgress();
        assertTrue("moved to " + level, level > 5 && level < 40);
        assertEquals(level / 100f, volumeOf(player), 0.001f);
        // The new level is saved under "sbVolume" in the P.CONFIG preferences.
        assertEquals(level, main.getSharedPreferences(P.CONFIG, 0).getInt("sbVolume", -1));
    }

    @Test
    public void buttonsDialTheStudioOpenTheArchiveAndSwitchBroadcastAlarms() throws Exception {
        main.findViewById(R.id.ibStudioCall).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's scheme-specific part must be the station phone constant.
        assertEquals(P.PHONE_RADIOSTATION, dial.getData().getSchemeSpecificPart());

        main.findViewById(R.id.ibArchive).performClick();
        assertEquals(ActivityRadioArchive.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        View checkbox = main.findViewById(R.id.cbNotifyBroadcasts);
        // The checkbox starts checked: the first click saves false and leaves no alarm, and the
        // second saves true and schedules a repeating alarm with the
        // P.SCHEDULER_PERIODIC_RECEIVER_INTERVAL period and the action
        // "ru.renvito.help.START_SPR".
        checkbox.performClick();
        assertTrue(!main.getSharedPreferences(P.CONFIG, 0).getBoolean("cbNotifyBroadcasts", true));
        assertNull(alarms.peekNextScheduledAlarm());
        checkbox.performClick();
        assertTrue(main.getSharedPreferences(P.CONFIG, 0).getBoolean("cbNotifyBroadcasts", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(P.SCHEDULER_PERIODIC_RECEIVER_INTERVAL, alarm.getIntervalMs());
        assertEquals("ru.renvito.help.START_SPR", shadowOf(alarm.operation).getSavedIntent().getAction());
    }
}
