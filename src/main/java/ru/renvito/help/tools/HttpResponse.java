/*
 * Wraps HttpURLConnection for plain GET, form POST and image downloads, and returns status code,
 * message, headers and body text in a public HttpResponse object instead of throwing on most
 * failures. Each request opens its own connection, sets the default hostname verifier on HTTPS,
 * applies timeouts and turns caching off. The POST overloads chain together: name/value parameters
 * are URL-encoded into a body, the body-only form adds default form headers, and both end in the
 * body-plus-headers variant that does the I/O. httpRequestAsync runs the GET on a new thread and
 * reports through Callback on that thread.
 */
package ru.renvito.help.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpResponse
{
	/**
	 * Charset used to URL-encode POST parameter values and to turn the POST body into bytes.
	 */
	static final private String CHARSET = "UTF-8";
	/**
	 * Milliseconds; these 10 s defaults are used by the one-argument GET and by every POST and
	 * bitmap load.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 10000;

	public int responseCode;
	public String responseMessage;
	public Map<String, List<String>> headers;
	/**
	 * Body is read line by line with line ends dropped, so the lines are joined with no separator;
	 * it stays null if the body stream could not be opened.
	 */
	public String text;

	
	public interface Callback
	{
		/**
		 * When the request throws, responseCode is -1000, responseMessage holds the exception's
		 * message and response is null.
		 */
		void onRequestCompleted(int responseCode, String responseMessage, String response);
	}
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName()+" { responseCode: " + responseCode + ", responseMessage: " + responseMessage + ", text: " + text + " }";
	}
	
	public static HttpResponse httpRequest(final String sUrl) throws Exception
	{
		return httpRequest(sUrl, READ_TIMEOUT, CONNECT_TIMEOUT);
	}
	
	public static HttpResponse httpRequest(final String sUrl, final int readTimeout, final int connectTimeout) throws Exception
	{
		HttpResponse ret = new HttpResponse();
		URL url = new URL(sUrl);
		HttpURLConnection	conn = (HttpURLConnection)url.openConnection();
		// Only HTTPS connections get a hostname verifier, and it is the process-wide default, so
		// any default installed elsewhere applies here too.
		if( conn instanceof HttpsURLConnection )
		{
			HttpsURLConnection	sconn = (HttpsURLConnection)conn;
	        sconn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
	        
		} 
		conn.setReadTimeout(readTimeout);
		conn.setConnectTimeout(connectTimeout);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		try
		{
			conn.connect();
			
			// Status, message and headers are stored before the body is read, so they stay set
			// even when reading the body fails.
			ret.responseCode = conn.getResponseCode();
			ret.responseMessage = conn.getResponseMessage();
			ret.headers = conn.getHeaderFields();
			
			// Failures while opening or reading the body are swallowed, which leaves text null or
			// partial while the status stays set.
			try
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String s;
				// readLine strips line ends, so a body of "a\nb" becomes "ab".
				ret.text = "";
				do
				{
					s = br.readLine();
					if( s != null )
						ret.text += s;
				} while( s != null );					
				br.close();
			} catch( Exception ex ) { }
		} catch( IOException ex )
		{
			// On an IOException from connect or the status read, the status is queried again to
			// fill in code and message; headers and text stay null and the result is still
			// returned.
			if( conn != null )
			{
				ret.responseCode = conn.getResponseCode();
				ret.responseMessage = conn.getResponseMessage();
				Log.d("app", "ret = "+ret);
				Log.d("app", "url = "+sUrl);
			}
		}
		
		return ret;
	}
	
	/**
	 * The callback runs on the new thread, not on the caller's thread, so UI code has to post back
	 * to the UI thread itself.
	 */
	public void httpRequestAsync(final String sUrl, final int readTimeout, final int connectTimeout, final Callback callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HttpResponse hr = httpRequest(sUrl, readTimeout, connectTimeout);
					// instanceof is false for null, so a null callback is skipped.
					if( callback instanceof Callback )
						callback.onRequestCompleted(hr.responseCode, hr.responseMessage, hr.text);
				} catch( Exception ex )
				{
					// Any exception, including a malformed URL, is reported as code -1000 with the
					// exception's message.
					if( callback instanceof Callback )
						callback.onRequestCompleted(-1000, ex.getMessage(), null);
				}
			}
		}).start();
	}
	
	public static HttpResponse httpPostRequest(final String sUrl, final String sBody) throws Exception
	{
		// Default headers for a form body; Content-Length counts the bytes of sBody in the
		// platform default charset.
		NVPair[] props = new NVPair[] {
								new NVPair("Content-Type", "application/x-www-form-urlencoded"),
								new NVPair("Content-Length", ""+Integer.toString(sBody.getBytes().length)),		
								new NVPair("Content-Language", "ru-RU")
							};		
		return httpPostRequest(sUrl, sBody, props);
	}
	
	public static HttpResponse httpPostRequest(final String sUrl, final NVPair[] requestProperties, final NVPair[] params) throws Exception
	{
		StringBuilder sbp = new StringBuilder();
		if( params != null && params.length > 0 )
		{
			for( NVPair vp : params )
			{
				final String pname = vp.getName();
				final String pvalue = vp.getValue();
				// Pairs whose name or value is null or blank are dropped, and only the value is
				// URL-encoded. Example: (a,"x y") and (b,"") give "a=x+y".
				if( pname != null && pname.trim().length() > 0 && pvalue != null && pvalue.trim().length() > 0 )
				{
					if( sbp.length() > 0 )
						sbp.append("&");
					sbp.append(pname+"="+URLEncoder.encode(pvalue, CHARSET));
				}
			}
		}
		return httpPostRequest(sUrl, sbp.toString(), requestProperties);
	}	
	
	public static HttpResponse httpPostRequest(final String sUrl, final String sBody, final NVPair[] requestProperties) throws Exception
	{
		URL url = new URL( sUrl );
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if( conn instanceof HttpsURLConnection )
		{
			HttpsURLConnection sconn = (HttpsURLConnection)conn;
	        sconn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		} 
		// The method and headers have to be set before getOutputStream, which starts the request.
		conn.setRequestMethod("POST");
		if( requestProperties != null && requestProperties.length > 0 )
		{
			// Pairs are applied in order, so a repeated name replaces the earlier value.
			for( NVPair vp : requestProperties )
				conn.setRequestProperty(vp.getName(), vp.getValue());
		}
		conn.setReadTimeout(HttpResponse.READ_TIMEOUT);
		conn.setConnectTimeout(HttpResponse.CONNECT_TIMEOUT);
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setDoInput(true);

		HttpResponse ret = new HttpResponse();

		DataOutputStream wr = null;
		try
		{
			// Failures while writing the body are swallowed, and the method goes on to read the
			// status.
			wr = new DataOutputStream(
					conn.getOutputStream());
			wr.write(sBody.getBytes(CHARSET));
			wr.flush();
		} catch( Exception ex )
		{
		}
		// If wr is still null, close throws inside this try and the exception is ignored, so a
		// failed getOutputStream still reaches the status read.
		try { wr.close(); } catch( Exception ex ) { }

		// Unlike the GET path, a failure here is not swallowed. After re-reading the status it is
		// rethrown, unless the status is 401, in which case the result is returned with no body.
		try
		{
			ret.responseCode = conn.getResponseCode();
			ret.responseMessage = conn.getResponseMessage();
			ret.headers = conn.getHeaderFields();
		} catch( Exception ex )
		{
			if( conn != null )
			{
				ret.responseCode = conn.getResponseCode();
				ret.responseMessage = conn.getResponseMessage();
			}
			
			if( ret.responseCode == 401 )
				return ret;
			else
				throw ex;
		} 
			
		// The body is read the same way as in httpRequest: lines are joined with no separator, and
		// errors leave text null or partial.
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String s;
			ret.text = "";
			do
			{
				s = br.readLine();
				if( s != null )
					ret.text += s;
			} while( s != null );					
			br.close();
		} catch( Exception ex ) { }

		return ret;
	}
	
    /**
     * Downloads and decodes an image on the calling thread using the 10 s timeouts; returns null
     * on any failure, including a stream that does not decode.
     */
    public static Bitmap loadBitmap(String url)
    {
    	Bitmap bm = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        try 
        {
    		HttpURLConnection conn = (HttpURLConnection)new URL( url ).openConnection();
    		if( conn instanceof HttpsURLConnection )
    		{
    			HttpsURLConnection sconn = (HttpsURLConnection)conn;
    	        sconn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    		} 
			conn.setReadTimeout(HttpResponse.READ_TIMEOUT);
			conn.setConnectTimeout(HttpResponse.CONNECT_TIMEOUT);
			conn.setUseCaches(false); 
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
            // 8 KB buffer between the connection stream and the decoder.
            bis = new BufferedInputStream(is, 8192);
            bm = BitmapFactory.decodeStream(bis);
        } catch (Exception e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            // Failures while closing the streams are only printed.
            if (bis != null) 
            {
                try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
            if (is != null) {
                try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
		return bm;
	}
}
