/*
 * Robolectric tests of the radio archive screen: the VK sign-in request when no token is saved,
 * playing a recording after stopping the live radio, the position display and seeking, resuming a
 * saved track after the screen is destroyed, and media errors. Before each test, install reads
 * stubs/audio.json, keeps the recordings that have a url and registers each url's length with
 * ShadowMediaPlayer so the shadow players can prepare. The tests observe the screen through static
 * fields shared across instances: ActivityRadioArchive.mp, ActivityRadioArchive.currentTrackId and
 * FragmentRadio.mpRadio.
 */
package ru.renvito.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioArchiveTest {
    /**
     * Recordings with a url, in stub order, so index i is list row i; rebuilt before every test.
     */
    JSONArray tracks;

    @Before
    public void install() throws Exception {
        Device.install();
        // Logging out clears any token a previous test saved, so a test is signed in only if it
        // calls signIn.
        VKSdk.logout();
        // Recordings are read under the key given by the bikeradio_owner_id string, so a stub
        // without that key fails here with a JSONException.
        JSONArray recordings = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/audio.json")), "UTF-8"))
                .getJSONArray(Device.app().getString(R.string.bikeradio_owner_id));
        // The list shows only the recordings that have a url, so track i is row i.
        tracks = new JSONArray();
        for (int i = 0; i < recordings.length(); i++)
            if (recordings.getJSONObject(i).has("url"))
                tracks.put(recordings.getJSONObject(i));
        // Durations in the stub are seconds and MediaInfo takes milliseconds, so a 1800-second
        // recording is registered as 1800000 ms; the second argument is a preparation delay of
        // zero.
        for (int i = 0; i < tracks.length(); i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(trackUrl(i)),
                    new ShadowMediaPlayer.MediaInfo(tracks.getJSONObject(i).getInt("duration") * 1000, 0));
        // The live stream also needs media info because the play test starts the radio before
        // opening the archive.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(P.RADIO_STATION_URL), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    String trackUrl(int i) throws Exception {
        return tracks.getJSONObject(i).getString("url");
    }

    /** What the VK sign-in page hands back to the SDK on the device. */
    static void signIn() {
        Map<String, String> token = new HashMap<>();
        token.put(VKAccessToken.ACCESS_TOKEN, "stand-in-token");
        token.put(VKAccessToken.USER_ID, "1");
        token.put(VKAccessToken.EXPIRES_IN, "0");
        // The saved token is what lets the archive screen skip the VK login request in the
        // signed-in tests.
        VKAccessToken.tokenFromParameters(token).save();
    }

    /**
     * setup drives the activity through create, start and resume; the controller is returned so a
     * test can later pause, stop and destroy the same instance.
     */
    ActivityController<ActivityRadioArchive> open() throws InterruptedException {
        ActivityController<ActivityRadioArchive> controller = Robolectric.buildActivity(ActivityRadioArchive.class).setup();
        awaitList(controller.get());
        return controller;
    }

    void awaitList(ActivityRadioArchive archive) throws InterruptedException {
        ListView list = archive.lvArchive;
        // Both conditions are needed: the count alone can be reached before any row view is laid
        // out, and row() reads child views.
        Device.waitFor("the archive list", () -> list.getCount() == tracks.length() && list.getChildCount() > 0);
    }

    /** The row that shows track i, which must be on screen. */
    static View row(Activity archive, int i) {
        ListView list = (ListView) archive.findViewById(R.id.lvArchive);
        // Children are indexed from the first visible row, so with the list scrolled to track 1,
        // track 1 is child 0; a row off screen gives null.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static String clock(int seconds) {
        // For example 3725 seconds gives "01:02:05".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    static void awaitPlaying(Activity archive, int i) throws InterruptedException {
        // The row is looked up once, before waiting, so it must already be on screen.
        View row = row(archive, i);
        Device.waitFor("track " + i + " playing", () -> ActivityRadioArchive.mp != null && ActivityRadioArchive.mp.isPlaying()
                && row.findViewById(R.id.sbPosition).isEnabled());
    }

    @Test
    public void withoutSignInAsksVkAndACancelClosesTheScreen() throws Exception {
        // With no token the screen requests VK login for a result; a cancelled result must toast
        // the failure and finish the screen.
        ActivityRadioArchive archive = Device.start(ActivityRadioArchive.class, null);
        ShadowActivity.IntentForResult login = shadowOf(archive).getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(archive).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(archive.getString(R.string.radio_archive_unable_to_authenticate_vk), ShadowToast.getTextOfLatestToast());
        assertTrue(archive.isFinishing());
    }

    @Test
    public void playStopsTheLiveRadioThenShowsPositionSeeksAndStops() throws Exception {
        signIn();
        ActivityMain main = Device.launch("radio");
        main.findViewById(R.id.ivPlayStop).performClick();
        Device.waitFor("the live radio", () -> FragmentRadio.mpRadio != null && FragmentRadio.mpRadio.isPlaying());
        MediaPlayer radio = FragmentRadio.mpRadio;
        main.findViewById(R.id.ibArchive).performClick();
        ActivityRadioArchive archive = Device.follow(main, ActivityRadioArchive.class);
        awaitList(archive);
        assertEquals(tracks.getJSONObject(0).getString("title"),
                ((TextView) row(archive, 0).findViewById(R.id.tvTitle)).getText().toString());
        TextView positionText = (TextView) row(archive, 0).findViewById(R.id.tvPosition);
        assertEquals(clock(tracks.getJSONObject(0).getInt("duration")),
                ((TextView) row(archive, 0).findViewById(R.id.tvDuration)).getText().toString());
        assertEquals(clock(0), positionText.getText().toString());

        View playStop = row(archive, 0).findViewById(R.id.ivPlayStop);
        playStop.performClick();
        // Starting an archive track releases the live radio: its field is cleared and its shadow
        // reaches END.
        assertNull(FragmentRadio.mpRadio);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(radio).getState());
        // The loading indicator shows right after the click, before the player is prepared.
        assertEquals(View.VISIBLE, row(archive, 0).findViewById(R.id.pbPlayLoadingProgress).getVisibility());
        awaitPlaying(archive, 0);
        assertEquals(R.drawable.radio_stop, shadowOf(playStop.getBackground()).getCreatedFromResId());

        SeekBar position = (SeekBar) row(archive, 0).findViewById(R.id.sbPosition);
        // Three seconds of clock give progress of at least 2 seconds, leaving slack for the update
        // period; the text must match the bar.
        Device.advance(3000);
        assertTrue("position " + position.getProgress(), position.getProgress() >= 2);
        assertEquals(clock(position.getProgress()), positionText.getText().toString());

        // A tap at the bar's horizontal middle, down then up 100 ms later, maps to half the
        // length; the wait allows 10%, so for 1800000 ms the position must land within 180000 of
        // 900000.
        long t = SystemClock.uptimeMillis();
        float x = position.getWidth() / 2f, y = position.getHeight() / 2f;
        position.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        position.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        MediaPlayer player = ActivityRadioArchive.mp;
        int duration = tracks.getJSONObject(0).getInt("duration") * 1000;
        Device.waitFor("the seek to the middle", () -> Math.abs(player.getCurrentPosition() - duration / 2) < duration / 10);

        // A second click on the same button stops playback, clears the shared player, resets the
        // track id to -1 and restores the play icon.
        playStop.performClick();
        assertNull(ActivityRadioArchive.mp);
        assertEquals(-1, ActivityRadioArchive.currentTrackId);
        assertEquals(R.drawable.radio_play, shadowOf(playStop.getBackground()).getCreatedFromResId());
    }

    @Test
    public void leavingSavesTheTrackWhichTheNextStartResumesAndAnotherTrackStartsAtZero() throws Exception {
        signIn();
        ActivityController<ActivityRadioArchive> first = open();
        row(first.get(), 1).findViewById(R.id.ivPlayStop).performClick();
        awaitPlaying(first.get(), 1);
        Device.advance(5000);
        MediaPlayer played = ActivityRadioArchive.mp;
        // Destroying the screen must release the player it was using.
        first.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());

        ActivityController<ActivityRadioArchive> second = open();
        // The next start scrolls the list to the saved track and resumes it; after 5 seconds
        // played, at least 4000 ms allows for the save and restart.
        assertEquals(1, second.get().lvArchive.getFirstVisiblePosition());
        awaitPlaying(second.get(), 1);
        assertEquals(tracks.getJSONObject(1).getLong("id"), ActivityRadioArchive.currentTrackId);
        assertTrue(ActivityRadioArchive.mp.getCurrentPosition() >= 4000);

        MediaPlayer resumed = ActivityRadioArchive.mp;
        // Advancing by the whole recording length runs the resumed track to its end.
        Device.advance(tracks.getJSONObject(1).getInt("duration") * 1000L);
        assertFalse("the resumed track has ended", resumed.isPlaying());
        // Choosing another track creates a new player, releases the old one and starts from under
        // one second rather than a saved position.
        row(second.get(), 2).findViewById(R.id.ivPlayStop).performClick();
        awaitPlaying(second.get(), 2);
        assertNotSame(resumed, ActivityRadioArchive.mp);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(resumed).getState());
        assertTrue(ActivityRadioArchive.mp.getCurrentPosition() < 1000);
    }

    @Test
    public void mediaErrorsAreShownAndTheRowReset() throws Exception {
        // Two failure kinds are registered before the screen opens, an IOException for track 2 and
        // an IllegalArgumentException for track 1; both must give the same toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(trackUrl(2)), new IOException("unreadable"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(trackUrl(1)), new IllegalArgumentException("bad address"));
        signIn();
        ActivityRadioArchive archive = open().get();
        String error = archive.getString(R.string.radio_archive_mpl_media_error);
        for (int i = 1; i <= 2; i++) {
            // Clearing toasts first makes the wait see only the toast from this click.
            ShadowToast.reset();
            row(archive, i).findViewById(R.id.ivPlayStop).performClick();
            Device.waitFor(error, () -> error.equals(ShadowToast.getTextOfLatestToast()));
            // After the error the row's play button is visible again.
            assertEquals(View.VISIBLE, row(archive, i).findViewById(R.id.ivPlayStop).getVisibility());
        }
    }
}
