/*
 * Polls the radio stream's metadata every ten seconds while started and tells listeners whenever
 * the track title changes. startUpdate posts a runnable to the given handler. Each run starts a
 * background thread that reads the title, compares and publishes it under this object's lock, then
 * reposts the runnable if still started. stopUpdate clears the title and notifies listeners with
 * null. A built-in listener, added first in the constructor, shows the title as notification 1 and
 * cancels that notification on null. Listeners are called on the worker thread or on the thread
 * that calls stopUpdate.
 */
package ru.renvito.help.tools;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.NotificationCompat;

import java.net.URL;
import java.util.ArrayList;

import ru.renvito.help.ActivityMain;
import ru.renvito.help.App;
import ru.renvito.help.P;
import ru.renvito.help.R;

public class RadioTrackTitleUpdater
{
  public static interface Events
  {
    void onTitleUpdated( String title );
  }

  public final ArrayList<Events> events = new ArrayList<>();

  /**
   * Volatile because the worker thread reads it outside the lock before reposting.
   */
  volatile boolean isStarted = false;
  public String streamTitle = null;

  private Handler handler;
  public RadioTrackTitleUpdater( Handler handler )
  {
    this.handler = handler;
    events.add( eNotification );
  }

  public void startUpdate()
  {
    if( !isStarted )
    {
      isStarted = true;
      // Clears any pending run so a restart keeps a single polling chain.
      handler.removeCallbacks( rUpdateTrackInfo );
      handler.post( rUpdateTrackInfo );
    }
  }

  /**
   * The shared lock keeps a stop from interleaving with a worker that is publishing a title.
   */
  public synchronized void stopUpdate()
  {
    isStarted = false;
    streamTitle = null;
    for( Events e : events )
      e.onTitleUpdated( streamTitle );
  }

  Runnable rUpdateTrackInfo = new Runnable()
  {
    @Override
    public void run()
    {
      handler.removeCallbacks( this );
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            IcyStreamMeta ism = new IcyStreamMeta( new URL( P.RADIO_STATION_URL ), P.RADIO_STATION_META_ENCODING );
            String newStreamTitle = ism.getStreamTitle();
            // The started check sits inside the same lock as stopUpdate, so a title fetched before
            // a stop is never published after the null notification.
            synchronized( RadioTrackTitleUpdater.this )
            {
              // Returning here also skips the repost, which ends the chain.
              if( !isStarted )
                return;
              if( !P.equals( streamTitle, newStreamTitle ) )
              {
                streamTitle = newStreamTitle;
                for( Events e : events )
                  e.onTitleUpdated( streamTitle );
              }
            }
          } catch( Exception e ) { }

          // Network or parse failures are swallowed above, so polling continues after them.
          if( isStarted )
            handler.postDelayed( rUpdateTrackInfo, 1000 * 10 );
        }
      }).start();
    }
  };

  Events eNotification = new Events()
  {
    @Override
    public void onTitleUpdated( String title )
    {
      // A null title means updates stopped, so the notification is removed.
      if( title == null )
        App.getNotificationManager().cancel( 1 );
      else
      {
        Intent intent = new Intent( App.inst().getApplicationContext(), ActivityMain.class );
        // The tap reopens ActivityMain with a "shortcut" extra of "radio".
        intent.putExtra( "shortcut", "radio" );
        PendingIntent pendingIntent = PendingIntent.getActivity( App.inst().getApplicationContext(), 0, intent, 0 );

        NotificationCompat.Builder ncb = new NotificationCompat.Builder( App.inst().getApplicationContext() );
        ncb.setSmallIcon( R.drawable.ic_headphones_w );
        ncb.setContentTitle( App.inst().getString( R.string.tab_radio ) );
        ncb.setContentText( title );
        ncb.setContentIntent( pendingIntent );

        App.getNotificationManager().notify( 1, ncb.build() );
      }
    }
  };
}
