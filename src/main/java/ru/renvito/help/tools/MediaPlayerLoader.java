/*
 * Prepares and starts a MediaPlayer for a URL on its own thread, which the constructor starts at
 * once. Results come through Callback on this thread: onFinish hands over the playing player,
 * onError reports one of the ERROR codes, and buffering percentages are forwarded as they arrive.
 * If the thread is interrupted, the handoff is stopped and the player released.
 */
package ru.renvito.help.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class MediaPlayerLoader extends Thread
{
	public static final int ERROR_NONE = 0;
	public static final int ERROR_INTERRUPTED = 1;
	public static final int ERROR_INTERNAL = 2;
	public static final int ERROR_MEDIA = 3;

	public interface Callback 
	{
		void onError(final long id, final int error);
		void onFinish(final long id, final MediaPlayer player, final MediaPlayerLoader loader);
		void onPercentBuffering(final long id, final int percent);
	};

	public long id;
	Context context;
	Callback callback;
	String url;
	int seekPos;
	
	public MediaPlayerLoader(Context context, Callback callback, final long id, String url, final int seekPos)
	{
		this.context = context;
		this.callback = callback;
		this.id = id;
		this.url = url;
		// Negative positions are clamped to 0, so the seekPos > -1 test passes for any constructor
		// argument.
		this.seekPos = seekPos < 0 ? 0 : seekPos;
		// start() comes last, after all fields are set, because run reads them on the new thread.
		start();
	}

	MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener()
	{
		public void onBufferingUpdate(MediaPlayer mp, int percent)
		{
			try
			{
				// Exceptions from the callback are swallowed so they cannot break the player's
				// buffering updates.
				callback.onPercentBuffering(id, percent);
			} catch( Exception ex ) { }
		}
	};
	
	public void run()
	{
		MediaPlayer player = null;
		int error = ERROR_NONE;
		try 
		{
			player = new MediaPlayer();
			player.setOnBufferingUpdateListener( bufferingListener );
			player.setDataSource(context, Uri.parse(url));
			player.setAudioStreamType( AudioManager.STREAM_MUSIC );
			// prepare blocks until the stream is ready, which is why this work runs off the
			// caller's thread.
			player.prepare();
			player.start();
			
			if( !isInterrupted() && seekPos > -1 )
				player.seekTo(seekPos);
			// After onFinish the callback owns the player; if the thread is interrupted first, the
			// player is stopped and released below instead.
			if( !isInterrupted() )
				callback.onFinish(id, player, this);		
		} catch( IllegalStateException ex ) 
		{
			// IllegalStateException maps to ERROR_INTERNAL, and I/O, argument and security
			// failures map to ERROR_MEDIA; any other exception leaves ERROR_NONE, so no onError is
			// sent.
			error = ERROR_INTERNAL;
		} catch( IOException | IllegalArgumentException | SecurityException ex )
		{
			error = ERROR_MEDIA;	
		} catch( Exception ex ) { }
		player.setOnBufferingUpdateListener( null );
		
		if( isInterrupted() )
		{
			error = ERROR_INTERRUPTED;

			try 
			{
				player.stop();
				player.release();
			} catch( Exception ex ) {}
		}
		
		// Any error code above ERROR_NONE releases the player and reports once through onError.
		if( error > ERROR_NONE )
		{
			player.release();
			try {
				callback.onError(id, error);
			} catch( Exception ex ) {}
		}
	}
}
