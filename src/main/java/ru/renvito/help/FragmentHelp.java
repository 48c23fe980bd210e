/*
 * Drives the help-request screen: a long press on the query button sends the user's saved name,
 * surname, phone and type, together with the best location fix so far. The data goes out twice,
 * once as an HTTP request on a worker thread and once as an SMS. Updates from the GPS and network
 * providers feed one listener, which keeps lastLocation and the accuracy label current. A cooldown
 * based on lastQueryTime blocks repeat queries; that value is saved to shared preferences when the
 * view is destroyed and read back when it is created. Results from the worker thread reach the
 * views only through main.uiHandler posts.
 */
package ru.renvito.help;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.net.URLEncoder;

import ru.renvito.help.tools.HttpResponse;
import ru.renvito.help.tools.SmsSender;

public class FragmentHelp extends Fragment
{
	ActivityMain main;
	LocationManager locationManager;
	/**
	 * Accuracy label template; its ${value} placeholder is replaced with the fix accuracy in
	 * metres on each accepted update.
	 */
	String sAccuracy;
	TextView tvAccuracy;
	ImageView ivQuerySent;
	/**
	 * Best fix seen so far, as judged by P.isBetterLocation; it stays null until the first update
	 * arrives, and oclQuery refuses to send while it is null.
	 */
	Location lastLocation = null;
	/**
	 * Wall-clock milliseconds of the last query the server answered with OK; 0 means none, so the
	 * first query is never held back by the cooldown.
	 */
	long lastQueryTime = 0;

	/**
	 * Cooldown between queries in milliseconds: 1200000 ms is 20 minutes.
	 */
	static final int QUERY_DISABLE_TIME = 1200000;

	/**
	 * Both providers report here, so a new fix replaces the stored one only when
	 * P.isBetterLocation returns true for it.
	 */
	LocationListener ll = new LocationListener()
	{

		@Override
		public void onLocationChanged(Location location)
		{
			if (P.isBetterLocation(location, lastLocation)) {
				lastLocation = location;
				tvAccuracy.setText(sAccuracy.replace("${value}", "" + lastLocation.getAccuracy()));
			}
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle)
		{

		}

		@Override
		public void onProviderEnabled(String s)
		{

		}

		@Override
		public void onProviderDisabled(String s)
		{

		}
	};

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// commit writes synchronously, so the cooldown start is stored before the view goes and
		// onCreateView can read it back.
		main.getSharedPreferences(P.CONFIG, 0).edit()
				.putLong("lastQueryTime", lastQueryTime)
				.commit();
		// Both permissions are required here, matching the check under which updates were
		// requested in onCreateView.
		if (ActivityCompat.checkSelfPermission(main,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&&
				ActivityCompat.checkSelfPermission(main, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED)
		{
			locationManager.removeUpdates(ll);
		}
		// Drops a pending long-press so the query cannot fire after the view is gone.
		main.uiHandler.removeCallbacks(rPressQuery);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		main = (ActivityMain) getActivity();
		// Restores the cooldown start saved by onDestroyView, or 0 if none was saved.
		lastQueryTime = main.getSharedPreferences(P.CONFIG, 0).getLong("lastQueryTime", 0);
		sAccuracy = getString(R.string.accuracy);
		locationManager = (LocationManager)main.getSystemService(Context.LOCATION_SERVICE);
		if (ActivityCompat.checkSelfPermission(main,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&&
				ActivityCompat.checkSelfPermission(main, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED)
		{
			// Both providers report to the same listener ll, which keeps whichever fix is better.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, P.LOCATION_UPDATES_INTERVAL_MSEC, P.LOCATION_UPDATES_DISTANCE_TRESHOLD_M, ll);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, P.LOCATION_UPDATES_INTERVAL_MSEC, P.LOCATION_UPDATES_DISTANCE_TRESHOLD_M, ll);
		}
		View v = inflater.inflate(R.layout.fragment_help, null, false);
		ivQuerySent = (ImageView) v.findViewById(R.id.ivQuerySent);
		// The sent indicator starts hidden; rShowQuerySent and rHideQuerySent toggle it after a
		// server reply.
		ivQuerySent.setVisibility(View.GONE);
		tvAccuracy = (TextView) v.findViewById(R.id.tvAccuracy);
		tvAccuracy.setVisibility(View.VISIBLE);
		// A touch listener instead of a click listener lets the press duration be measured; see
		// otlQuery.
		v.findViewById(R.id.bQuery).setOnTouchListener(otlQuery);
		v.findViewById(R.id.bEmergencyServices).setOnClickListener(oclEmergencyServices);
		return v;
	}

	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; rPressQuery checks it before
	 * sending.
	 */
	boolean isDown = false;
	// the query is sent only after the button has been held down for 3 seconds
	View.OnTouchListener otlQuery = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isDown = true;
				// Schedules the send; releasing or cancelling before P.QUERY_START_DELAY_MSEC
				// removes it, so a short tap sends nothing.
				main.uiHandler.postDelayed(rPressQuery, P.QUERY_START_DELAY_MSEC);
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				isDown = false;
				main.uiHandler.removeCallbacks(rPressQuery);
			}
			// Returning false leaves the event unconsumed, so the button's own touch handling
			// still runs.
			return false;
		}
	};

	Runnable rPressQuery = new Runnable()
	{
		@Override
		public void run()
		{
			// A second guard on top of removeCallbacks; oclQuery ignores its view argument, so
			// null is passed.
			if (isDown)
				oclQuery.onClick(null);
		}
	};

	View.OnClickListener oclQuery = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Example: 5 minutes after a query, delta is 300000, and (1200000 - 300000) / 60000
			// shows 15 minutes; integer division truncates, so less than a minute left shows 0.
			long ct = System.currentTimeMillis();
			long delta = ct - lastQueryTime;
			if (delta < QUERY_DISABLE_TIME) {
				String lqtmsg = getString(R.string.query_too_frequent);
				long mins = (QUERY_DISABLE_TIME - delta) / 60000;
				lqtmsg = lqtmsg.replace("${time}", "" + mins);
				AlertDialog.Builder ab = new AlertDialog.Builder(main);
				ab.setMessage(lqtmsg)
						.setCancelable(true)
						.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, final int id)
							{
								dialog.dismiss();
							}
						});
				AlertDialog alert = ab.create();
				alert.show();
				return;
			}
			// Either provider being enabled is enough to continue.
			boolean locEnabled = false;
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locEnabled = true;
			}
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locEnabled = true;
			}
			if (locEnabled)
			{
				// Without a fix there is nothing to report, so the gps_non_accuracy dialog is
				// shown instead.
				if (lastLocation != null) {
					SharedPreferences sp = main.getSharedPreferences(P.CONFIG, 0);
					String u_name = sp.getString("etName", null);
					String u_surname = sp.getString("etSurname", null);
					String u_phone = sp.getString("etPhone", null);
					// Type is optional and defaults to an empty string; name, surname and phone
					// must hold non-blank text, otherwise the user is offered the account screen.
					String u_type = sp.getString("etType", "");
					if (
							u_name == null || u_name.trim().length() < 1
							|| u_surname == null || u_surname.trim().length() < 1
							|| u_phone == null || u_phone.trim().length() < 1)
					{
						AlertDialog.Builder ab = new AlertDialog.Builder(main);
						ab.setMessage(R.string.required_fields)
						.setCancelable(true)
						.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, final int id) {
								startActivity(new Intent(main, ActivityAccount.class));
							}
						})
						.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, final int id)
							{
								dialog.cancel();
							}
						});
						AlertDialog alert = ab.create();
						alert.show();
						return;
					}
					try {
						String longtitude = "" + lastLocation.getLongitude();
						String latitude = "" + lastLocation.getLatitude();
						String accuracy = "" + lastLocation.getAccuracy();
						String salt = "ru.renvito.help";
						// The check value is P.md5 over the raw, unencoded values in this order,
						// each followed by the salt; changing the order or the set of fields
						// changes the check.
						String check = P.md5(u_name + salt +
								u_surname + salt +
								u_phone + salt +
								u_type + salt +
								latitude + salt +
								longtitude + salt +
								accuracy + salt
								);
						// Each value is URL-encoded as UTF-8, while the check is appended as
						// computed; the parameter name longtitude is part of the request as sent.
						final String url = BuildConfig.SERVICE_URL + "?"
										+"check=" + check
										+ "&u_name=" + URLEncoder.encode(u_name, "UTF-8")
										+ "&u_surname=" + URLEncoder.encode(u_surname, "UTF-8")
										+ "&u_phone=" + URLEncoder.encode(u_phone, "UTF-8")
										+ "&u_type=" + URLEncoder.encode(u_type, "UTF-8")
										+ "&latitude=" + URLEncoder.encode(latitude, "UTF-8")
										+ "&longtitude=" + URLEncoder.encode(longtitude, "UTF-8")
										+ "&accuracy=" + URLEncoder.encode(accuracy, "UTF-8");
						// The request runs on a new thread because Android forbids network access
						// on the UI thread; the SMS below is sent at once without waiting for it.
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try {
									HttpResponse resp = HttpResponse.httpRequest(url);
									String toastMsg = null;
									if (resp.responseCode == 200)
									{
										if ("OK".equals(resp.text))
										{
											toastMsg = getString(R.string.query_success);
											// Only an OK reply starts the cooldown; ALREADY shows
											// the indicator but leaves lastQueryTime unchanged.
											lastQueryTime = System.currentTimeMillis();
											main.uiHandler.post(rShowQuerySent);
										} else if ("ALREADY".equals(resp.text))
										{
											toastMsg = getString(R.string.query_already);
											main.uiHandler.post(rShowQuerySent);
										} else {
											toastMsg = getString(R.string.query_error).replace("${code}", resp.text);
										}
										// After any 200 reply the hide is scheduled, including
										// replies with error text where the indicator was never
										// shown.
										main.uiHandler.postDelayed(rHideQuerySent, P.QUERY_INDICATOR_DURATION);
									} else {
										// For a non-200 status, the HTTP status message fills the
										// ${code} placeholder.
										toastMsg = getString(R.string.query_error).replace("${code}", resp.responseMessage);
									}
									if (toastMsg != null) {
										final String tm = toastMsg;
										main.uiHandler.post(new Runnable()
										{
											@Override
											public void run()
											{
												Toast.makeText(main, tm, Toast.LENGTH_LONG).show();
											}
										});
									}
								} catch (final Exception exx) {
									// Exceptions from the request appear as a toast carrying the
									// exception message.
									main.uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(main, main.getString(R.string.query_error).replace("${code}", "" + exx.getMessage()), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}).start();
						// The SMS placeholders take the raw values, unlike the URL; the SMS is
						// sent before the HTTP result is known.
						String smsMessage = P.QUERY_SMS_TEXT;
						smsMessage = smsMessage
								.replace("${u_name}", u_name)
								.replace("${u_surname}", u_surname)
								.replace("${u_phone}", u_phone)
								.replace("${u_type}", u_type)
								.replace("${latitude}", latitude)
								.replace("${longtitude}", longtitude)
								.replace("${accuracy}", accuracy);
						SmsSender.send(main, P.QUERY_SMS_PHONE, smsMessage, smsse);
					} catch (Exception e) {;}
				} else {
					AlertDialog.Builder ab = new AlertDialog.Builder(main);
					ab.setMessage(R.string.gps_non_accuracy)
							.setCancelable(true)
							.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = ab.create();
					alert.show();
				}
			} else {
				// With both providers off, offers to open the system location settings.
				AlertDialog.Builder ab = new AlertDialog.Builder(main);
				ab.setMessage(R.string.gps_disabled_msg)
						.setCancelable(true)
						.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
						.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = ab.create();
				alert.show();
			}
		}
	};

	/**
	 * Delivery callbacks from SmsSender are only logged.
	 */
	SmsSender.Events smsse = new SmsSender.Events()
	{
		@Override
		public void onSmsSent(String phoneNumber, String message, int resultCode)
		{
			Log.d("app","onSmsSent(" + phoneNumber + ", " + message + ", " + resultCode + ")");
		}

		@Override
		public void onSmsReceived(String phoneNumber, String message, int resultCode)
		{
			Log.d("app","onSmsReceived(" + phoneNumber + ", " + message + ", " + resultCode + ")");
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// Sends an analytics event each time the tab becomes visible to the user.
		if (isVisibleToUser)
			App.inst().getDefaultTracker().send(new HitBuilders.EventBuilder()
					.setCategory("категория")
					.setAction("Открытие вкладки")
					.setLabel("Help")
					.build());
	}

	/**
	 * Posted from the worker thread so that the view change runs on the UI thread.
	 */
	Runnable rShowQuerySent = new Runnable()
	{
		@Override
		public void run()
		{
			try {
				ivQuerySent.setVisibility(View.VISIBLE);
			} catch (Exception e) {;}
		}
	};

	Runnable rHideQuerySent = new Runnable()
	{
		@Override
		public void run()
		{
			try {
				ivQuerySent.setVisibility(View.GONE);
			} catch (Exception e) {;}
		}
	};

	/**
	 * Opens the emergency services screen.
	 */
	View.OnClickListener oclEmergencyServices = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			startActivity(new Intent(main, ActivityEmergencyServices.class));
		}
	};
}
