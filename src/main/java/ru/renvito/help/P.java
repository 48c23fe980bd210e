/*
 * Gathers app-wide constants, such as the preference file name, phone numbers, the stream address
 * and the timing intervals, together with stateless static helpers shared by the screens. The
 * helpers build a static-map URL by placeholder substitution, save and restore widget values in a
 * Bundle by position, hash a string to hex MD5, rank location fixes, read a stream to text,
 * install an HTTP response cache, detach view backgrounds, and start or cancel the repeating
 * broadcast alarm. None of the helpers keep state between calls.
 */
package ru.renvito.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

@SuppressLint("DefaultLocale")
public class P 
{
    public static final String 
        QUERY_SMS_PHONE = "+70000000002",
        QUERY_SMS_TEXT = "${u_name} ${u_surname}, ${u_phone}, ${latitude},${longtitude}",
        GOOGLE_ANALYTICS_TRACKER_ID = "UA-00000000-0",
        RADIO_STATION_URL = "http://stream.example:8005/radio",
        RADIO_STATION_META_ENCODING = "Utf-8";
        
        
    /**
     * The SharedPreferences file name used across the app for settings such as the volume level
     * and the notify flag.
     */
    public static final String CONFIG = "appconfig";
    
    public static final boolean SHOW_ADVERTISING_BANNER = true,
            SHOW_ACCURACY = true;
    
    public static final float LOCATION_UPDATES_DISTANCE_TRESHOLD_M = 3;
    /**
     * Values are in milliseconds unless the name says SEC. For example, 2*60*60*1000 = 7,200,000
     * ms, which is two hours, and 120*1000 is two minutes between alarm broadcasts.
     * QUERY_INTERVAL_SEC is 1200 seconds.
     */
    public static final long 
        LOCATION_UPDATES_INTERVAL_MSEC = 1000,
        SCHEDULER_CHECK_REMOTE_LIST = 2 * 60 * 60 * 1000, // Проверка списка на сервере
        SCHEDULER_RECHECK_FAILED_REMOTE_LIST = 30 * 60 * 1000, // Если предыдущая проверка списка была неудачной
        SCHEDULER_PERIODIC_RECEIVER_INTERVAL = 120 * 1000,
        
            QUERY_INTERVAL_SEC = 20 * 60, // Как часто можно создавать вызовы
            QUERY_START_DELAY_MSEC = 3000, // Перед вызовом после нажатия кнопки
            QUERY_INDICATOR_DURATION = 30 * 1000,
            
                NEWS_REFRESH_LIST_INTERVAL = 2 * 60 * 1000;
    
    
    public static final String 
            PHONE_FIRE = "112",
            PHONE_AMBULANCE = "112",
            PHONE_POLICE = "112",
            PHONE_MOE = "112",
            PHONE_RADIOSTATION = "+70000000001";
            
    public static final String getGoogleMapStaticUrl(String latitude, String longtitude, int zoom, int w, int h)
    {
        // Every occurrence of each placeholder is replaced, so the latitude and longitude fill
        // both the center and the marker. Values are inserted without URL encoding, and zoom 15
        // with a 400x300 size yields "zoom=15&size=400x300".
        return ("http://maps.googleapis.com/maps/api/staticmap?"
                + "center=${latitude},${longtitude}&"
                + "zoom=${zoom}&"
                + "size=${width}x${height}&"
                + "sensor=false&"
                + "maptype=roadmap&"
                + "markers=color:0xff8080|label:P|${latitude},${longtitude}&"
                + "language=ru&"
                + "region=ru")
                
                .replace("${latitude}", latitude)
                .replace("${longtitude}", longtitude)
                .replace("${zoom}", zoom + "")
                .replace("${width}", w + "")
                .replace("${height}", h + "")
                ;
    }
    
    public static final void saveAllObjects(Bundle sis, Object[] objs)
    {
        // Keys run obj0, obj1, and so on, and they are counted only over EditText, ProgressBar and
        // Spinner objects; any other object is skipped without using a number. For example,
        // [EditText, Button, Spinner] stores obj0 as text and obj1 as the spinner position.
        int onum = 0;
        for (Object o : objs)
        {
            if (o instanceof EditText)
            {
            	sis.putString("obj"+onum, ((EditText)o).getText().toString());
                onum++;
            }
            else if (o instanceof ProgressBar)
            {
                sis.putInt("obj" + onum, ((ProgressBar)o).getProgress());
                onum++;
            }
            else if (o instanceof Spinner)
            {
                sis.putInt("obj" + onum, ((Spinner)o).getSelectedItemPosition());
                onum++;
            }
        }
    }
    
    @SuppressWarnings("deprecation")
    public static final void restoreAllObjects(Bundle sis, Object[] objs)
    {
        // Must receive the same array in the same order as saveAllObjects, or the keys line up
        // with the wrong widgets. A missing key yields null text or position 0.
        int onum = 0;
        for (Object o : objs)
        {
            if (o instanceof EditText)
            {
                ((EditText)o).setText(sis.getString("obj"+onum));
                onum++;
            }
            else if (o instanceof ProgressBar)
            {
                ((ProgressBar)o).setProgress(sis.getInt("obj"+onum));
                onum++;
            }
            else if (o instanceof Spinner)
            {
                ((Spinner)o).setSelection(sis.getInt("obj"+onum));
                onum++;
            }
        }
    }
    
    public static final String md5(final String s)
    {
        
        final String MD5 = "MD5";
        // Stays empty if the digest or the encoding fails.
        String res = "";
        try
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            
            // A null input hashes zero bytes, the same result as an empty string.
            if (s != null)
                digest.update(s.getBytes("UTF-8"));
            
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking maps a negative byte into 0..255; byte -1 becomes "ff", and byte 10
                // becomes "a", which is padded to "0a". The result is 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            res = hexString.toString();
        }
        catch (Exception e) {}
        
        
        
        return res;
    }
    
    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        // Any fix beats having none.
        if (currentBestLocation == null) return true;

        
        
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        
        // One minute is 60,000 ms in either direction.
        boolean isSignificantlyNewer = timeDelta > 1000 * 60;
        boolean isSignificantlyOlder = timeDelta < -1000 * 60;
        boolean isNewer = timeDelta > 0;

        // If it's been more than one minute since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) return true;
        // If the new location is more than one minute older, it must be worse
        else if (isSignificantlyOlder) return false;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int)((location.getAccuracy() - currentBestLocation.getAccuracy()));
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) return true;
        else
        if (isNewer && !isLessAccurate) return true;
        else
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true;
        else return false;
    }

    /** Checks whether two providers are the same */
    public static boolean isSameProvider(String provider1, String provider2) 
    {
        // Two null providers count as the same provider.
        if (provider1 == null) return provider2 == null;
        return provider1.equals(provider2);
    }
    
    @SuppressWarnings("deprecation")
    public static final String fileGetContents(InputStream is) throws IOException 
    {
        // Joins the lines without separators, so "a\nb" becomes "ab". It decodes with the platform
        // default charset and leaves the stream open for the caller to close.
        String sb = "", cb;
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        cb = br.readLine();
        while (cb != null) {
          sb += cb;
          cb = br.readLine();
        }
        
        return sb;
    }

    
    public static final void prepareHttpCache(Context ctx)
    {
        File httpCacheDir = new File(ctx.getCacheDir(), "http");
        if (!httpCacheDir.exists())
            httpCacheDir.mkdirs();

        
        StatFs stat = new StatFs(httpCacheDir.getAbsolutePath());

        // Uses a tenth of the free space; 1,000,000 blocks of 4096 bytes give 409,600,000 / 10,
        // about 39 MiB. The long casts keep the product from overflowing an int.
        long httpCacheSize = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize() / 10;

        Log.d("app", "httpCacheSize = " + httpCacheSize + " (" + (httpCacheSize / 0x100000) + " MiB)");

        try {
            // The class is looked up by reflection, so if it is absent the call lands in the catch
            // and the fallback library is installed instead.
            Class.forName("android.net.http.HttpResponseCache")
                      .getMethod("install", File.class, long.class)
                      .invoke(null, httpCacheDir, httpCacheSize);
        }
        catch (Exception httpResponseCacheNotAvailable) {
            Log.d("app", "android.net.http.HttpResponseCache not available, probably because we're running on a pre-ICS version of Android. Using com.integralblue.httpresponsecache.HttpHttpResponseCache.");
            
            try {
                // If this also fails the error is only logged, and no cache is installed.
                com.integralblue.httpresponsecache.HttpResponseCache.install(httpCacheDir, httpCacheSize);
            }
            catch (Exception ex) {
                Log.d("app", "Failed to set up com.integralblue.httpresponsecache.HttpResponseCache");
            }
        }

    }

    public static final void unbindDrawables(Activity a)
    {
        try {
            // Starts from the activity's content root; any exception, such as a missing view, is
            // logged instead of thrown.
            unbindDrawables((ViewGroup)a.findViewById(android.R.id.content));
        }
        catch (Exception e)
        {
            Log.d("app", Log.getStackTraceString(e));
        }
    }

    public static final void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            // Clearing the callback detaches the background drawable from the view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // AdapterView does not support removeAllViews, so its children are kept after their
            // drawables are detached.
            if (!(view instanceof AdapterView))
                ((ViewGroup) view).removeAllViews();
        }
    }

    public static boolean equals(Object o1, Object o2)
    {
        // Null-safe equality: two nulls are equal, and a null never equals a non-null.
        if (o1 == null) return o2 == null;
        return o1.equals(o2);
    }

    /** Включить выключить трансляцию информационный сообщений
     * @param start - true->включить, false->выключить
     */
	public static final void schedulerStartStop(Context ctx, boolean start) 
    {
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    
        // The same action and request code 0 produce a matching PendingIntent, so cancel finds the
        // alarm set earlier. FLAG_CANCEL_CURRENT replaces any existing one.
        Intent intent = new Intent("ru.renvito.help.START_SPR");
        final PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    
        if (start)
        {
            Log.d("app", "Запуск ресивера");
            // First fires immediately, then about every two minutes with inexact timing, waking
            // the device.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), P.SCHEDULER_PERIODIC_RECEIVER_INTERVAL , pi);
        }
        else
        {
            Log.d("app", "Остановка ресивера");
            am.cancel(pi);
        }
    }
	
}
