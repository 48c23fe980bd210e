/*
 * Lists archived radio tracks fetched from a VK audio list and plays one of them at a time through
 * a single static MediaPlayer. After onCreate it either requests the list or logs in to VK first.
 * When the list arrives, vkrlAudioGet fills the adapter and replays the track saved by the last
 * onDestroy through the same press handler the rows use. A press in trackEvents stops the live
 * radio and any pending load or player, then starts a MediaPlayerLoader whose mplc callbacks
 * install the player and redraw the row. A one-second handler loop shows the playback position,
 * and the volume seek bar follows the system music volume and sets the player volume.
 */
package ru.renvito.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;

import ru.renvito.help.tools.MediaPlayerLoader;
import ru.renvito.help.tools.TrackEvents;
import ru.renvito.help.tools.TrackItem;
import ru.renvito.help.tools.TrackItemViewHolder;
import ru.renvito.help.tools.TracksAdapter;

public class ActivityRadioArchive extends AppCompatActivity {
    ListView lvArchive;
    SeekBar sbVolume;
    /**
     * Static, so the player is not tied to one activity instance; it is null while nothing is
     * loaded, and onDestroy releases it and sets it back to null.
     */
    public static MediaPlayer mp = null;

    /**
     * Id of the track that is loading or playing, or -1 when there is none.
     */
    public static long currentTrackId = -1;
    /**
     * Resume position read from preferences in vkrlAudioGet; it is passed to the next
     * MediaPlayerLoader and then reset to -1.
     */
    int       curPos = -1;
    /**
     * Loader of the track being prepared; it is cleared when its onFinish arrives for the current
     * track or when a new press replaces it.
     */
    MediaPlayerLoader    mpl = null;

    HeadphonesDetectionReceiver hdr = new HeadphonesDetectionReceiver();
    SettingsContentObserver     sco;
    TracksAdapter               taArchive;
    AudioManager                audioManager;
    Handler                     handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static id would otherwise keep the value from an earlier instance, and the first
        // press would be taken as a press on the current track.
        currentTrackId = -1;

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // While this activity is in front, the volume keys change the music stream; onDestroy
        // restores the default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_radio_archive);

        sbVolume = (SeekBar) findViewById(R.id.sbVolume);
        sbVolume.setOnSeekBarChangeListener(sbosbclVolume);
        SharedPreferences sp = getSharedPreferences(P.CONFIG, 0);
        // The listener is attached first, so this call goes through onProgressChanged, which acts
        // only if a player exists. Without a saved value the volume starts at 99.
        sbVolume.setProgress(sp.getInt("sbVolume", 99));

        sco = new SettingsContentObserver(new Handler());

        lvArchive      = (ListView) findViewById(R.id.lvArchive);
        taArchive = new TracksAdapter(this, trackEvents);
        lvArchive.setAdapter(taArchive);
        lvArchive.setEmptyView(findViewById(R.id.tvEmpty));
        // Starts the position loop, which onDestroy removes.
        handler.post(rHandleSeekbar);
        // Watches every system setting, descendants included, so a volume change made with the
        // keys moves the seek bar.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, sco);

        // Posted to the main looper, so it runs after onCreate has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (VKSdk.isLoggedIn()) {
                    audioGet();
                }
                else {
                    // The login result comes back through onActivityResult, which calls audioGet
                    // on success.
                    VKSdk.login(ActivityRadioArchive.this, "offline", "audio");
                }
            }
        });
    }

    VKRequest.VKRequestListener vkrlAudioGet = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse response) {
            try {
                final JSONArray ja = response.json.getJSONObject("response").getJSONArray("items");
                SharedPreferences sp = getPreferences(0);
                // Activity-private preferences, written by onDestroy.
                final long mCurrentTrackId = sp.getLong("currentTrackId", -1);
                curPos = sp.getInt("currentPosition", -1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int i;
                        TrackItem curTrackItem = null;
                        int curTrackItemPos = -1;
                        taArchive.clear();
                        try {
                            // An exception stops the loop at the failing item, and items added
                            // before it stay in the list. Items for which fromJson returns null
                            // are skipped.
                            for(i=0; i<ja.length(); i++) {
                                TrackItem ti = TrackItem.fromJson(ja.getJSONObject(i));
                                if (ti!=null) {
                                    taArchive.add(ti);
                                    if (ti.id==mCurrentTrackId) {
                                        curTrackItem = ti;
                                        // The index is counted in the adapter, not in the JSON: if
                                        // item 0 is skipped and item 1 matches, the selection is
                                        // 0.
                                        curTrackItemPos = taArchive.getCount() - 1;
                                    }
                                }
                            }
                        }
                        catch (Exception e1) {}
                        taArchive.notifyDataSetChanged();

                        if (curTrackItemPos>-1) {
                            lvArchive.setSelection(curTrackItemPos);
                        }
                        if (curTrackItem!=null) {
                            // This goes through the normal press path, so the load starts at the
                            // curPos read above.
                            trackEvents.onPlayStopPressed(curTrackItem);
                        }
                    }
                });
            }
            catch (Exception e) {}
        }
        @Override
        public void onError(VKError error) {
            // On error only a toast is shown, and the list keeps its earlier contents.
            Toast.makeText(ActivityRadioArchive.this, error.errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    void audioGet() {
        // The owner id comes from resources, and the response is handled by vkrlAudioGet.
        VKApi.audio().get(VKParameters.from("owner_id", getString(R.string.bikeradio_owner_id))).executeWithListener(vkrlAudioGet);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the one-second loop.
        handler.removeCallbacks(rHandleSeekbar);
        getContentResolver().unregisterContentObserver(sco);
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        // Stores the seek bar value that onCreate restores on the next launch.
        getSharedPreferences(P.CONFIG, 0).edit().putInt("sbVolume", sbVolume.getProgress()).commit();
        // This local shadows the field, and 0 is saved when nothing is playing.
        int curPos = 0;
        if (mp!=null && mp.isPlaying()) {
            if (currentTrackId>-1) {
                curPos = mp.getCurrentPosition();
            }
            mp.stop();
        }
        if (mp!=null) {
            mp.release();
            mp = null;
        }
        // A load still in progress is interrupted, so its player is released instead of starting.
        if (mpl!=null) {
            mpl.interrupt();
        }
        // vkrlAudioGet reads these values on the next list load to reselect and resume the track.
        getPreferences(0).edit().putLong("currentTrackId", currentTrackId).putInt("currentPosition", curPos).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the activity is resumed; onPause unregisters it, so the calls must
        // stay paired.
        registerReceiver(hdr,new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public void onPause(){
        super.onPause();
        unregisterReceiver(hdr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false when the result is not its own, and the superclass
        // then handles it.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                audioGet();
            }
            @Override
            public void onError(VKError error) {
                Toast.makeText(ActivityRadioArchive.this, R.string.radio_archive_unable_to_authenticate_vk, Toast.LENGTH_SHORT).show();
                // The activity closes because without VK access it has no list to show.
                finish();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only visible rows are children of the ListView, so a track that is off screen gives null.
     * Rows are matched by the holder's lastTrackId because recycled views change tracks. A child
     * whose tag fails the cast or lookup is skipped.
     */
    View findTrackViewById(long id) {
        for(int i=0; i<lvArchive.getChildCount(); i++) {
            try {
                View childAt = lvArchive.getChildAt(i);
                TrackItemViewHolder tivh = (TrackItemViewHolder) childAt.getTag();
                if (tivh.lastTrackId==id) {
                    return childAt;
                }
            }
            catch (Exception e) {}
        }
        return null;
    }


    /**
     * Redraws the row from its own lastTrackItem, so a status set on that item beforehand becomes
     * visible; nothing happens if the row is off screen.
     */
    void updateTrack(long id) {
        try {
            View v = findTrackViewById(id);
            if (v!=null && v.getTag() instanceof TrackItemViewHolder) {
                TrackItemViewHolder tivh = (TrackItemViewHolder) v.getTag();
                tivh.update(tivh.lastTrackItem);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Each second, while a track plays, the loop passes the position in whole seconds to its row:
     * 65300 ms gives 65. It reposts itself even when idle, and the removeCallbacks first keeps a
     * second post from starting a parallel chain.
     */
    Runnable rHandleSeekbar = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            if (currentTrackId>-1 && mp!=null && mp.isPlaying()) {
                try {
                    View v = findTrackViewById(currentTrackId);
                    if (v != null) {
                        TrackItemViewHolder tivh = (TrackItemViewHolder) v.getTag();
                        tivh.updatePosition(mp.getCurrentPosition()/1000);
                    }
                }
                catch (Exception e) {}
            }
            handler.postDelayed(this, 1000);
        }
    };

    MediaPlayerLoader.Callback mplc = new MediaPlayerLoader.Callback() {
        @Override
        public void onFinish(long id, MediaPlayer _mp, MediaPlayerLoader _mpl) {
            // A loader that finishes for a track that is no longer current is ignored, and its
            // player is not installed.
            if (id == currentTrackId) {
                // An identity check, so a newer loader that has replaced this one is not cleared.
                if (_mpl == mpl) {
                    mpl = null;
                }
                mp = _mp;
                final TrackItem item = taArchive.findItemById(id);
                item.status = TrackItem.TS_PLAY;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTrack(item.id);
                    }
                });
            }
        }

        @Override
        public void onError(final long id, final int errorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View v = findTrackViewById(id);
                    if (v != null) {
                        TrackItemViewHolder tivh = (TrackItemViewHolder) v.getTag();
                        tivh.lastTrackItem.status = TrackItem.TS_STOP;
                        tivh.update(tivh.lastTrackItem);
                        String  errTitle = null;
                        // Internal and media errors have messages; any other code only resets the row
                        // without a toast.
                        if (errorCode==MediaPlayerLoader.ERROR_INTERNAL) {
                            errTitle = getString(R.string.radio_archive_mpl_internal_error);
                        }
                        else
                        if (errorCode==MediaPlayerLoader.ERROR_MEDIA) {
                            errTitle = getString(R.string.radio_archive_mpl_media_error);
                        }
                        if (errTitle!=null) {
                            Toast.makeText(ActivityRadioArchive.this, errTitle, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        @Override
        public void onPercentBuffering(final long id, final int percent) {
            // Buffering progress is shown only for the current track.
            if (id == currentTrackId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View v = findTrackViewById(id);
                        if (v != null) {
                            TrackItemViewHolder tivh = (TrackItemViewHolder) v.getTag();
                            tivh.updateLoadingProgress(percent);
                        }
                    }
                });
            }
        }
    };

    TrackEvents trackEvents = new TrackEvents() {
        @Override
        public void onPlayStopPressed(final TrackItem item) {
            // The live radio player and its title updates are stopped so the two streams do not
            // play together.
            if (FragmentRadio.mpRadio!=null && FragmentRadio.mpRadio.isPlaying()) {
                // stop the live radio stream before playing an archive track
                App.inst().rttu().stopUpdate();
                FragmentRadio.mpRadio.stop();
                FragmentRadio.mpRadio.release();
                FragmentRadio.mpRadio = null;
            }
            // A load still pending for another press has its row reset to stopped before it is
            // interrupted.
            if (mpl!=null) {
                View v = findTrackViewById(mpl.id);
                if (v != null) {
                    TrackItemViewHolder tivh = (TrackItemViewHolder) v.getTag();
                    tivh.lastTrackItem.status = TrackItem.TS_STOP;
                    tivh.update(tivh.lastTrackItem);
                }
                mpl.interrupt();
            }
            mpl = null;
            if (mp!=null && mp.isPlaying()) {
                mp.stop();
            }
            // A player that has finished its track is released too.
            if (mp!=null) {
                mp.release();
                mp = null;
            }
            // A press on a different track starts it, and a press on the current track turns it
            // off.
            if (currentTrackId!=item.id) {
                // The previously current track's row is set back to stopped if it is still in the
                // list.
                if (currentTrackId!=-1) {
                    TrackItem prev = taArchive.findItemById(currentTrackId);
                    if (prev!=null) {
                        prev.status = TrackItem.TS_STOP;
                        updateTrack(prev.id);
                    }
                }
                currentTrackId = item.id;
                item.status = TrackItem.TS_LOADING;
                updateTrack(item.id);
                // curPos is the saved resume position of the resumed track alone, so it is cleared
                // once that load has started and any later load starts from the beginning.
                mpl = new MediaPlayerLoader(ActivityRadioArchive.this, mplc, item.id, item.url, curPos);
                curPos = -1;
            }
            else {
                // The player was already released above, so stopping only clears the id and the
                // row state.
                currentTrackId = -1;
                item.status = TrackItem.TS_STOP;
                updateTrack(item.id);
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                    mp = null;
                }
            }
        }

        @Override
        public void onPositionChanged(final TrackItem item, final int position) {
            // The row shows loading while seekTo runs on a background thread. Position is in
            // seconds, so 90 seeks to 90000 ms. Any exception from seekTo is ignored, and the row
            // goes back to play either way.
            item.status = TrackItem.TS_LOADING;
            updateTrack(item.id);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mp.seekTo(position*1000);
                    }
                    catch (Exception e) {}
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            item.status = TrackItem.TS_PLAY;
                            updateTrack(item.id);
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * On a headset change the seek bar is set to the music stream volume as a percentage of its
     * maximum.
     */
    private class HeadphonesDetectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The float multiply comes first so integer division cannot give 0: curVol 7 and
                // maxVol 15 give 46.
                int iVol = (int) (100.0F * curVol / maxVol);
                sbVolume.setProgress(iVol);
            }
        }
    }

    /**
     * Recomputes the seek bar percentage in the same way whenever any system setting changes, so
     * volume keys move the bar.
     */
    private class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int iVol = (int) (100.0F * curVol / maxVol);
            sbVolume.setProgress(iVol);
        }
    }

    /**
     * Progress is divided by 100 to give the player volume, so 50 gives 0.5 on both channels.
     * Changes made from code, not only drags, reach the player.
     */
    SeekBar.OnSeekBarChangeListener sbosbclVolume = new SeekBar.OnSeekBarChangeListener() {
        float vol;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                if (mp != null) {
                    vol = ((float) sbVolume.getProgress()) / 100.0F;
                    mp.setVolume(vol, vol);
                }
            }
            catch (Exception e) {}
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saved only when a drag ends. Changes made from code are saved by onDestroy.
            getSharedPreferences(P.CONFIG, 0).edit().putInt("sbVolume", seekBar.getProgress()).commit();
        }
    };
}
