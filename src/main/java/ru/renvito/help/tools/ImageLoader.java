/*
 * Fetches an image on a new thread and hands the decoded Bitmap, or null, to a callback posted on
 * the given Handler. Request headers arrive as a flat list of name, value, name, value. The first
 * attempt uses the HTTP cache. If that attempt gets status 200 but nothing decodes, a second
 * request is made with Cache-Control: no-cache, and its result replaces the first. The ImageLoader
 * instance only carries the URL and the callback into the thread.
 */
package ru.renvito.help.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ImageLoader
{
	/**
	 * Stream whose skip keeps going until n bytes are skipped or the stream ends, because the
	 * wrapped stream's skip may return 0 before the end.
	 */
	static class FlushedInputStream extends FilterInputStream 
	{

		public FlushedInputStream(InputStream inputStream) 
		{
			super(inputStream);
		}
		
		@Override
		public long skip(long n) throws IOException 
		{
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) 
			{
			    long bytesSkipped = in.skip(n - totalBytesSkipped);
			    // A zero skip is ambiguous, so one byte is read to tell waiting data from end of
			    // stream. Example: for n=10, in.skip gives 4 and then 0, read returns a byte, the
			    // total becomes 5, and the loop goes on for the remaining 5.
			    if (bytesSkipped == 0L) 
			    {
				    int bt = read();
				    if (bt < 0) 
				    {
				        break;  // we reached EOF
				    } else 
				    {
				        bytesSkipped = 1; // we read one byte
				    }
			    }
			    totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
	
	private String url = null;
	private OnImageLoadedCallback onImageLoadedCallback = null;

	public interface OnImageLoadedCallback 
	{
		void OnImageLoaded(Bitmap bm);
	}
	
	/**
	 * Returns at once. If the callback is set it always gets a call, with null on failure, except
	 * when the thread returns on InterruptedException.
	 */
	public static final void getImage(final Handler uiHandler, final String url, final OnImageLoadedCallback onImageLoadedCallback, final String... headers)
	{
		final ImageLoader il = new ImageLoader();
		il.url = url;
		il.onImageLoadedCallback = onImageLoadedCallback;
		
		new Thread()
		{
			public void run() 
			{
		        Bitmap bm = null;
		        InputStream is = null;
				boolean badCacheDetected = false;
	            try 
	            {
	        		HttpURLConnection conn = (HttpURLConnection)new URL( il.url ).openConnection();
	        		if( conn instanceof HttpsURLConnection )
	        		{
	        			HttpsURLConnection sconn = (HttpsURLConnection)conn;
	        	        sconn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
	        		}
	        		// Pairs are taken two entries at a time: five entries give two headers and the
	        		// fifth is ignored. A pair with a null name or value is skipped.
	        		if( headers != null && headers.length > 1 )
	        		{
	        			final int hcnt = headers.length / 2;
	        			for( int i=0; i < hcnt; i++ )
	        			{
	        				final String hn = headers[i*2];
	        				final String hv = headers[i*2+1];
	        				if( hn instanceof String && hv instanceof String )
	        					conn.setRequestProperty(hn, hv);
	        			}
	        		}
					// 60 s timeouts, longer than the HttpResponse defaults.
					conn.setReadTimeout(60*1000);
					conn.setConnectTimeout(60*1000);
					conn.setUseCaches(true); 
					conn.setDoInput(true);
					conn.connect();
					final int rc = conn.getResponseCode();
					is = conn.getInputStream();
	                bm = BitmapFactory.decodeStream(is);
	                // Only a 200 whose body decodes to nothing triggers the retry; an exception
	                // before this line leaves the flag false.
	                badCacheDetected = rc == 200 && bm == null;
	             } catch( Exception ex )
	             {	
	         	    Log.d("app", "getImage("+il.url+")");
	         	    Log.d("app", Log.getStackTraceString(ex));
	                // On InterruptedException the thread returns with neither the retry nor the
	                // callback.
	                if (ex instanceof InterruptedException) 
	                	return;
	             } finally
	             {
	                if (is != null) 
	                {
	                    try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
	                }
	             }
	             
	             if( badCacheDetected ) // обходим неправильно работающий HttpUrlConnnection cache
	             {   
	         	   Log.d("app", "Bad cache detected: "+il.url);
	         	   InputStream is2 = null;
		             try 
		             {
		         		HttpURLConnection conn = (HttpURLConnection)new URL( il.url ).openConnection();
		         		if( conn instanceof HttpsURLConnection )
		         		{
		         			HttpsURLConnection sconn = (HttpsURLConnection)conn;
		         	        sconn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		         		}
		         		if( headers != null && headers.length > 1 )
		         		{
		         			final int hcnt = headers.length / 2;
		         			for( int i=0; i < hcnt; i++ )
		         			{
		         				final String hn = headers[i*2];
		         				final String hv = headers[i*2+1];
		         				// The caller's Cache-Control header is dropped so that the
		         				// no-cache value set below is the only one.
		         				if( hn instanceof String && hv instanceof String && !"Cache-Control".equals(hn) )
		         					conn.setRequestProperty(hn, hv);
		         			}
		         		}
		         		conn.setRequestProperty("Cache-Control", "no-cache");
						conn.setReadTimeout(60*1000);
						conn.setConnectTimeout(60*1000);
						conn.setUseCaches(true); 
						conn.setDoInput(true);
						conn.connect();
						is2 = conn.getInputStream();
		                // The retry's result, even null, replaces the first decode.
		                bm = BitmapFactory.decodeStream(is2);
		             } catch( Exception ex )
		             {	
		         	    Log.d("app", "getImage("+il.url+")");
		         	    Log.d("app", Log.getStackTraceString(ex));
		                if (ex instanceof InterruptedException) 
		                	return;
		             } finally
		             {
		                if (is2 != null) 
		                {
		                    try {
								is2.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
		                }
		             }
	             }

	             // call onImageLoadedCallback.OnImageLoaded(bm) through main Ui thread
	             if( il.onImageLoadedCallback != null )
	             {
					// bm is copied into a final local so the posted Runnable can capture it; the
					// callback then runs on the Handler's thread.
					final Bitmap fbm = bm;
					uiHandler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							il.onImageLoadedCallback.OnImageLoaded(fbm);
						}
					});
	             }
			}
		}.start();
	}
}
