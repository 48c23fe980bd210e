package ru.renvito.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class SchedulerPeriodicReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();
		try
			{
			context.startService(new Intent(context, PeriodicSvc.class));
			}
		catch (Exception ex)
			{
			Log.d("app", Log.getStackTraceString(ex));
			}
		wl.release();
		}
	}
