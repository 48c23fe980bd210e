/*
 * Runs when the periodic alarm fires: it holds a partial wake lock and starts PeriodicSvc, which
 * releases the lock when its pass ends.
 */
package ru.renvito.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class SchedulerPeriodicReceiver extends BroadcastReceiver
	{
	/**
	 * Held from the alarm until PeriodicSvc has done its work and releases it.
	 */
	static PowerManager.WakeLock wl;

	@Override
	public void onReceive(Context context, Intent intent)
		{
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if (wl == null)
			{
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			// Without reference counting, repeated acquires are undone by one release.
			wl.setReferenceCounted(false);
			}
		wl.acquire();
		try
			{
			context.startService(new Intent(context, PeriodicSvc.class));
			}
		catch (Exception ex)
			{
			Log.d("app", Log.getStackTraceString(ex));
			// If the service cannot start, nothing else would release the lock.
			wl.release();
			}
		}
	}
