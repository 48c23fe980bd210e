/*
 * Sends one text message through the default SmsManager and, when a listener is given, reports
 * both the send result and the delivery result to it. The results come back as "SMS_SENT" and
 * "SMS_DELIVERED" broadcasts fired by pending intents passed to the send call. A receiver for each
 * action is registered per call and passes the broadcast's result code to the listener.
 */
package ru.renvito.help.tools;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

public class SmsSender
{
  public static interface Events
  {
    /**
     * code is the result code of the send-status broadcast.
     */
    void onSmsSent( String phoneNumber, String message, int code );
    /**
     * Called on the delivery report, not on an incoming message; code is that report's result
     * code.
     */
    void onSmsReceived( String phoneNumber, String message, int code );
  }

  public final static void send( Context c, final String phoneNumber, final String message, final Events events )
  {
    PendingIntent sentPI = null, deliveredPI = null;
    // Without a listener, both intents stay null and no reports are requested.
    if( events != null )
    {
      sentPI = PendingIntent.getBroadcast( c, 0, new Intent( "SMS_SENT" ), 0 );
      deliveredPI = PendingIntent.getBroadcast( c, 0, new Intent( "SMS_DELIVERED" ), 0 );

      // Each call registers two new receivers, and each unregisters itself after its report.
      c.registerReceiver(new BroadcastReceiver()
      {
        @Override
        public void onReceive( Context arg0, Intent arg1 )
        {
          c.unregisterReceiver( this );
          // getResultCode returns the value the SMS system set on the broadcast, such as
          // Activity.RESULT_OK on success.
          events.onSmsSent( phoneNumber, message, getResultCode() );
        }
      }, new IntentFilter( "SMS_SENT" ) );

      c.registerReceiver(new BroadcastReceiver()
      {
        @Override
        public void onReceive( Context arg0, Intent arg1 )
        {
          c.unregisterReceiver( this );
          events.onSmsReceived( phoneNumber, message, getResultCode() );
        }
      }, new IntentFilter( "SMS_DELIVERED" ) );
    }

    SmsManager sms = SmsManager.getDefault();
    sms.sendTextMessage( phoneNumber, null, message, sentPI, deliveredPI );
  }
}
