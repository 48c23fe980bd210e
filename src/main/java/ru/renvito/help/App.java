/*
 * Application class that sets up shared services at process start: the HTTP cache, the radio title
 * updater, the VK SDK and a call-state listener that mutes the live radio during calls. It stores
 * itself in a static field, so inst() returns null until onCreate has run. On the first launch it
 * also turns on broadcast notifications and starts the scheduler.
 */
package ru.renvito.help;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKSdk;

import ru.renvito.help.tools.RadioTrackTitleUpdater;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        P.prepareHttpCache(getApplicationContext());
        radioTrackTitleUpdater = new RadioTrackTitleUpdater(new Handler());

        // Set after the updater exists, so code reaching rttu() through inst() gets an updater.
        _inst = this;

        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            // The listener is registered only if a telephony service is present.
            mgr.listen(psl, PhoneStateListener.LISTEN_CALL_STATE);
        }

        VKSdk.initialize(getApplicationContext());

        // enable broadcast notifications on first launch
        SharedPreferences sp = getSharedPreferences(P.CONFIG, 0);
        // The key is missing only before its first write, so notifications are on by default and
        // the scheduler is started once.
        if (!sp.contains("cbNotifyBroadcasts")) {
            sp.edit().putBoolean("cbNotifyBroadcasts", true).commit();
            P.schedulerStartStop(getApplicationContext(), true);
        }
    }

    private Handler uiHandler = new Handler();
    private static App _inst = null;
    private RadioTrackTitleUpdater radioTrackTitleUpdater;

    // mutes the live radio while a call is ringing or active
    PhoneStateListener psl = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both mute the live player, and idle restores it; other states
            // leave it unchanged.
            if (state== TelephonyManager.CALL_STATE_RINGING) {
                if (FragmentRadio.mpRadio!=null) {
                    FragmentRadio.mpRadio.setVolume(0.0f, 0.0f);
                }
            }
            else
            if (state== TelephonyManager.CALL_STATE_IDLE) {
                if (FragmentRadio.mpRadio!=null) {
                    // Restores the volume that FragmentRadio last recorded, not full volume.
                    FragmentRadio.mpRadio.setVolume(FragmentRadio.lastRadioVol, FragmentRadio.lastRadioVol);
                }
            }
            else
            if (state== TelephonyManager.CALL_STATE_OFFHOOK) {
                if (FragmentRadio.mpRadio!=null) {
                    FragmentRadio.mpRadio.setVolume(0.0f, 0.0f);
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    public RadioTrackTitleUpdater rttu() {
        return radioTrackTitleUpdater;
    }

    public final static App inst() {
        return _inst;
    }
    public final Handler uiHandler() {
        return uiHandler;
    }

    public static NotificationManager getNotificationManager() {
        // Uses the stored instance, so it needs onCreate to have run.
        return (NotificationManager) _inst.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the tracker once on first use; synchronized so concurrent callers share one tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(P.GOOGLE_ANALYTICS_TRACKER_ID);
            mTracker.enableExceptionReporting(true);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }
    private Tracker mTracker;
}
