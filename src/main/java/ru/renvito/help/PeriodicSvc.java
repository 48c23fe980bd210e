/*
 * Runs one pass of the broadcast-schedule check each time the service is created, on its own
 * thread. The pass loads the cached schedule JSON from shared preferences and fetches a fresh one
 * when the cache is missing or its check time has passed. It then finds entries whose air window
 * contains the current time and posts a single notification for the first entry not notified
 * before. Notified ids are kept in preferences so that later passes skip them. The static
 * isWorkingNow flag makes an overlapping pass skip the work, and every pass ends by stopping the
 * service and releasing the wake lock taken by SchedulerPeriodicReceiver.
 */
package ru.renvito.help;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.renvito.help.tools.HttpResponse;

public class PeriodicSvc extends Service
	{
	private final String BROADCASTS_FN = "broadcasts.json";

	@Override
	public IBinder onBind(Intent intent)
		{
		// Returning null means the service cannot be bound and is only started.
		return null;
		}

	/**
	 * Shared by every instance of the service: it is set at the start of a pass and cleared at its
	 * end, and while it is set a new pass goes straight to stopSelf and the wake lock release.
	 */
	static boolean isWorkingNow = false;

	@Override
	public void onCreate()
		{
		// The work includes a network request and synchronous preference commits, so it runs off
		// the main thread that calls onCreate.
		new Thread(new Runnable()
			{
			@Override
			public void run()
				{
				if (!isWorkingNow)
					{
					isWorkingNow = true;

					SharedPreferences sp = PeriodicSvc.this.getSharedPreferences(P.CONFIG, MODE_PRIVATE);

					// The default of 0 means a first run always counts as overdue and fetches the
					// list.
					long nextListChecktime = sp.getLong("nextListChecktime", 0);

					String sHash = "";
					JSONObject joLocal = null;
					try
						{
						// A missing key passes null to the constructor, which throws; the catch
						// below treats a missing or corrupt cache as no cache, and sHash stays
						// empty so the request carries no query.
						joLocal = new JSONObject(sp.getString("joLocal", null));
						if (joLocal.has("hash"))
							sHash = "?hash=" + joLocal.getString("hash");
						}
					catch (Exception ex)
						{
						Log.d("app", Log.getStackTraceString(ex));
						joLocal = null;
						}

					if (joLocal == null || !joLocal.has("list") || System.currentTimeMillis() > nextListChecktime)
						{
						try
							{
							HttpResponse resp = HttpResponse.httpRequest(BuildConfig.RADIO_SCHEDULER_URL + sHash);
							if (resp.responseCode != 200)
								throw new Exception("resp.responseCode = " + resp.responseCode);

							JSONObject joRemote = new JSONObject(resp.text);

							// The cache is replaced only when the response has a list and its hash
							// differs from sHash; otherwise the old cache is kept, but the check
							// time is still pushed forward.
							if (joRemote.has("list") && !P.equals(sHash, joRemote.getString("hash")))
								{
								joLocal = joRemote;
								long now = System.currentTimeMillis();
								JSONArray ja = joLocal.getJSONArray("list");
								for (int i = 0; i < ja.length(); i++)
									{
									JSONObject jo = ja.getJSONObject(i);
									// The interval is in seconds and is added to the fetch time in
									// milliseconds, so interval 3600 gives now + 3,600,000.
									jo.put("local_spot_time", now + jo.getLong("interval") * 1000);
									}
								sp.edit().putString("joLocal", joLocal.toString()).commit();
								}

							nextListChecktime = System.currentTimeMillis() + P.SCHEDULER_CHECK_REMOTE_LIST;
							}
						catch (Exception ex)
							{
							// A failed request or bad response uses a separate retry delay, and it
							// is saved below just like a success.
							nextListChecktime = System.currentTimeMillis() + P.SCHEDULER_RECHECK_FAILED_REMOTE_LIST;
							}

						sp.edit().putLong("nextListChecktime", nextListChecktime).commit();
						}

					if (joLocal != null && joLocal.has("list"))
						{
						// ids of broadcasts that were already notified
						LinkedList<Long> lllAlready = new LinkedList<>();

						try
							{
							// A parse failure keeps whatever ids were read before the error, and
							// the pass goes on.
							JSONArray ja = new JSONArray(sp.getString("sAlready", "[]"));
							for (int i = 0; i < ja.length(); i++)
								lllAlready.add(ja.getLong(i));
							}
						catch (Exception ex)
							{
							Log.d("app", Log.getStackTraceString(ex));
							}

						String errStr = null;
						int broadcastsNow = 0;
						try
							{
							long now = System.currentTimeMillis();
							JSONArray ja = joLocal.getJSONArray("list");
							for (int i = 0; i < ja.length(); i++)
								{
								JSONObject jo = ja.getJSONObject(i);

								// Holds the entry being read so the catch below can log which one
								// failed.
								errStr = "" + jo;

								long id = jo.getLong("id");
								long local_spot_time = jo.getLong("local_spot_time");
								// The duration is in minutes and defaults to 0, which gives an
								// empty window that is never active.
								long duration = jo.optLong("duration", 0) * 60000;

								// The check is strict on both ends: with local_spot_time 1000 and
								// duration 5, the entry is active only for 1000 < now < 301000.
								if (now > local_spot_time && now < local_spot_time + duration)
									{
									broadcastsNow++;
									// Only the first active entry not yet notified is posted; the
									// break below ends the loop, so broadcastsNow is at least 1
									// and the cancel is skipped.
									if (!lllAlready.contains(id))
										{
										lllAlready.add(id);


											{
											// Ids are appended at the tail, so poll drops the
											// oldest ones until 2000 are left.
											while (lllAlready.size() > 2000)
												lllAlready.poll();
											JSONArray ja2 = new JSONArray();
											for (long lst : lllAlready)
												ja2.put(lst);
											sp.edit().putString("sAlready", ja2.toString()).commit();
											}

										Intent intent = new Intent(App.inst().getApplicationContext(), ActivityMain.class);
										intent.putExtra("shortcut", "broadcast");
										PendingIntent pendingIntent = PendingIntent.getActivity(App.inst().getApplicationContext(), 0, intent, 0);
										NotificationCompat.Builder ncb = new NotificationCompat.Builder(App.inst().getApplicationContext());
										ncb.setSmallIcon(R.drawable.broadcast_notify_small);
										ncb.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.broadcast_notify_large));
										ncb.setShowWhen(true);
										// The notification shows the computed start of the window
										// as its time.
										ncb.setWhen(local_spot_time);

										ncb.setContentTitle(jo.getString("title"));
										ncb.setContentText(jo.getString("descr"));
										ncb.setContentIntent(pendingIntent);
										ncb.setAutoCancel(true);
										ncb.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.broadcast_notify));

										// The fixed id 1 makes each new notification replace the
										// previous one and lets cancel(1) below remove it.
										App.getNotificationManager().notify(1, ncb.build());
										break;
										}
									}
								}

							// The notification is cleared only when the loop finishes with no
							// active entry; an exception skips this.
							if (broadcastsNow == 0)
								App.getNotificationManager().cancel(1);
							}
						catch (Exception ex)
							{
							Log.d("app", "errStr = " + errStr);
							Log.d("app", Log.getStackTraceString(ex));
							}
						}

					isWorkingNow = false;
					}
				// This also runs for a skipped pass. The lock is not reference counted, so this
				// single release drops it.
				PeriodicSvc.this.stopSelf();
				if (SchedulerPeriodicReceiver.wl != null)
					SchedulerPeriodicReceiver.wl.release();
				}
			}).start();
		}
	}
