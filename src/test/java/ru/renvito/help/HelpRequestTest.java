/*
 * Exercises the help request on the first tab: a profile is saved, the app launched, a GPS fix
 * simulated and the query button held. Tests cover the successful request with its toast and SMS,
 * the too-frequent dialog, the service's already-answered reply, the failure toast when no secure
 * connection opens, and the refusals without fix, profile or location and on a short press.
 */
package ru.renvito.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpRequestTest {
    ActivityController<ActivityMain> controller;
    ActivityMain main;
    LocationManager locationManager;
    // the help service remembers phones across the run, so each test asks with its own
    final String phone = "+79" + (System.nanoTime() % 1000000000L);

    /**
     * Saves the profile with the given surname in appconfig before launching; launchController
     * also grants the permissions and resets static state.
     */
    void start(String surname) throws Exception {
        Device.app().getSharedPreferences("appconfig", 0).edit().putString("etName", "Ivan")
                .putString("etSurname", surname).putString("etPhone", phone).putString("etType", "bike").commit();
        controller = Device.launchController(null);
        main = controller.get();
        locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
    }

    void giveFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        // An accuracy of 12 appears as 12.0 in the accuracy label checked by the first test.
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        Device.idle();
    }

    /**
     * Press and lift fall at the same point, with main-looper time advanced by millis in between
     * and the lift stamped millis after the press, so the button sees a hold of exactly that
     * length.
     */
    void hold(long millis) {
        View button = main.findViewById(R.id.bQuery);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Device.advance(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 10, 10, 0));
        Device.idle();
    }

    static String dialogMessage() {
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * Polls because the answer toast comes only after the request has run.
     */
    void awaitToast(int stringId) throws InterruptedException {
        String expected = main.getString(stringId);
        Device.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void heldButtonSendsTheRequestAndTheSms() throws Exception {
        start("Petrov");
        giveFix();
        assertEquals(main.getString(R.string.accuracy).replace("${value}", "12.0"),
                ((TextView) main.findViewById(R.id.tvAccuracy)).getText().toString());

        // Three seconds is long enough to send; the last test shows two seconds is not.
        hold(3000);
        awaitToast(R.string.query_success);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivQuerySent).getVisibility());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(P.QUERY_SMS_PHONE, sms.getDestinationAddress());
        // The SMS holds name and surname, the phone, then latitude and longitude joined by a
        // comma.
        assertEquals("Ivan Petrov, " + phone + ", 55.75,37.62", sms.getText());
        assertNotNull("the sent report is asked for", sms.getSentIntent());
        // Firing both report intents lets their receivers run; afterwards neither may stay
        // registered.
        sms.getSentIntent().send();
        sms.getDeliveryIntent().send();
        Device.idle();
        for (ShadowApplication.Wrapper receiver : shadowOf(Device.app()).getRegisteredReceivers())
            assertFalse("a report's receiver stays", receiver.getIntentFilter().hasAction("SMS_SENT")
                    || receiver.getIntentFilter().hasAction("SMS_DELIVERED"));

        hold(3000);
        // A second request right away is refused with the too-frequent dialog, its ${time} filled
        // with 19.
        assertEquals(main.getString(R.string.query_too_frequent).replace("${time}", "19"), dialogMessage());

        // After the activity is destroyed, lastQueryTime must be stored within a minute of now.
        controller.pause().stop().destroy();
        long stored = Device.app().getSharedPreferences("appconfig", 0).getLong("lastQueryTime", 0);
        assertEquals(System.currentTimeMillis(), stored, 60000);
    }

    @Test
    public void serviceAnswersAlreadyForAPhoneItHeardRecently() throws Exception {
        start("Sidorov");
        giveFix();
        hold(3000);
        awaitToast(R.string.query_success);
        FragmentHelp help = (FragmentHelp) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // With the local time check passed, the second request reaches the service, which answers
        // that it already heard this phone.
        help.lastQueryTime = 0; // as on another phone with the same number

        hold(3000);
        awaitToast(R.string.query_already);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivQuerySent).getVisibility());
    }

    /** A phone without a network: every secure connection fails as it opens. */
    static class Offline extends SSLSocketFactory {
        /**
         * Each other variant delegates here, so every connection attempt throws this exception,
         * whose message ends up in the error toast.
         */
        @Override public Socket createSocket() throws IOException { throw new SocketException("Network is unreachable"); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return createSocket(); }
        @Override public Socket createSocket(String host, int port) throws IOException { return createSocket(); }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return createSocket(); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return createSocket(); }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return createSocket(); }
        @Override public String[] getDefaultCipherSuites() { return new String[0]; }
        @Override public String[] getSupportedCipherSuites() { return new String[0]; }
    }

    @Test
    public void aRequestThatCannotReachTheServiceIsShownAsFailed() throws Exception {
        start("Kuznetsov");
        giveFix();
        SSLSocketFactory network = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is process-wide, so it is restored in finally even when the wait
        // fails, keeping later tests online.
        HttpsURLConnection.setDefaultSSLSocketFactory(new Offline());
        try {
            hold(3000);
            String failed = main.getString(R.string.query_error).replace("${code}", "Network is unreachable");
            Device.waitFor(failed, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(network);
        }
        // A failed request leaves the sent mark hidden.
        assertEquals(View.GONE, main.findViewById(R.id.ivQuerySent).getVisibility());
    }

    @Test
    public void refusesWithoutFixProfileOrLocationAndOnAShortPress() throws Exception {
        // With no fix and an empty surname the accuracy dialog shows, so accuracy is checked
        // before the profile.
        start("");
        hold(3000);
        assertEquals(main.getString(R.string.gps_non_accuracy), dialogMessage());

        giveFix();
        hold(3000);
        assertEquals(main.getString(R.string.required_fields), dialogMessage());

        // With both GPS and network providers off, the dialog asks for location to be turned on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        hold(3000);
        assertEquals(main.getString(R.string.gps_disabled_msg), dialogMessage());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Device.app().getSharedPreferences("appconfig", 0).edit().putString("etSurname", "Petrov").commit();
        // A two-second hold is too short even with fix, profile and provider in place; extra
        // looper time and a real sleep give any request time to show, yet no toast or SMS appears.
        hold(2000);
        Device.advance(2000);
        Thread.sleep(1000);
        Device.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
