/*
 * Builds a background bitmap of exactly screen size from an asset image on a worker thread and
 * caches the result as a JPEG in the external cache directory. A cache hit is decoded directly.
 * Otherwise the asset is downsampled with calculateInSampleSize, cropped to the screen aspect
 * through a temporary JPEG, scaled and saved. The callback always runs on the worker thread, with
 * null when every step failed.
 */
package ru.renvito.help.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import ru.renvito.help.App;

public class BackgroundCreator
	{
	/**
	 * onLoaded is called on the background thread, not the UI thread, and any exception it throws
	 * is swallowed.
	 */
	public interface Callback
		{
		void onLoaded(Bitmap bitmap);
		}

	public static final void create(final String imageFn, final AppCompatActivity activity, final Callback callback)
		{
		new Thread(new Runnable()
			{
			@Override
			public void run()
				{
				Bitmap ret = null;
				DisplayMetrics dm = App.inst().getResources().getDisplayMetrics();
				int scrW = dm.widthPixels;
				int scrH = dm.heightPixels;
				// Screen size is part of the key, so 1080x1920 and "bg.jpg" give
				// "cached_1080x1920_bg.jpg", and other sizes get their own files.
				String cacheFn = "cached_" + scrW + "x"+ scrH + "_" + imageFn;
				File fCache = new File(activity.getExternalCacheDir(), cacheFn);
				File fTemp = new File(activity.getExternalCacheDir(), "temp_"+imageFn);
				if ( fCache.exists() )
					{
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(fCache);
						// If the file cannot be decoded, decodeStream returns null, and the image
						// is rebuilt below.
						ret = BitmapFactory.decodeStream(fis);
						Log.d("app", "CACHE HIT " + imageFn);
						} catch (Exception e) {
						ret = null;
						Log.d("app", Log.getStackTraceString(e));
						}
						try {
							fis.close();
						} catch(Exception e) {
							Log.d("app", Log.getStackTraceString(e));
						}
					}

				if (ret == null)
					{
					Log.d("app", "CACHE CREATE " + imageFn);
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// The bounds-only pass fills outWidth and outHeight without pixels; it
						// consumes the stream, so the asset is opened again for each later decode.
						options.inJustDecodeBounds = true;
						BufferedInputStream is = new BufferedInputStream(activity.getAssets().open(imageFn));
						BitmapFactory.decodeStream(is, null, options);
						is.close();
						Bitmap bTemp;
						// Landscape screen: decode downsampled, save to the temp file, crop from
						// the top-left corner to the screen aspect, then scale.
						if (scrW > scrH)
							{

							options.inSampleSize = calculateInSampleSize(options, scrW, scrH);
							options.inJustDecodeBounds = false;
								{
								BufferedInputStream is1 = new BufferedInputStream(activity.getAssets().open(imageFn));
								bTemp = BitmapFactory.decodeStream(is1, null, options);
								is1.close();
								}
							int tempW = bTemp.getWidth();
							int tempH = bTemp.getHeight();
							{
								FileOutputStream fos = new FileOutputStream(fTemp);
								bTemp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								fos.flush();
								fos.close();
							}
							bTemp.recycle();
							System.gc();
							Rect cropRect = null;
							float tempAspect = (float) tempW /(float) tempH;
							// A screen wider than the image keeps the full width and cuts the
							// height: a 1000x1000 temp on a 1920x1080 screen gives the rect
							// 0,0,1000,562.
							if ((float) scrW / (float) scrH > tempAspect)
								cropRect = new Rect(0, 0, tempW, tempW * scrH / scrW);
							else
								cropRect = new Rect(0, 0, tempH * scrW / scrH, tempH);

								{
									FileInputStream fis = new FileInputStream(fTemp);
									// BitmapRegionDecoder reads encoded data, which is why the
									// decoded bitmap goes through the temp JPEG.
									BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(fis, false);
									bTemp = brd.decodeRegion(cropRect, null);
									fis.close();
									brd.recycle();
								}
							fTemp.delete();
							System.gc();
							ret = Bitmap.createScaledBitmap(bTemp, scrW, scrH, true);
							bTemp.recycle();
							System.gc();
							}
						else
							{
							// Portrait or square screen: a horizontally centred crop at full
							// height in original pixels; for 2000x1500 on 1080x1920, newW is 843
							// and spos is 578.
							options.inSampleSize = calculateInSampleSize(options, scrW, scrH);
							options.inJustDecodeBounds = false;
							int newW = options.outHeight * scrW / scrH;
							int spos = (options.outWidth - newW) / 2;
							Rect cropRect = new Rect(spos, 0, spos + newW, options.outHeight);

								{
								BufferedInputStream bis = new BufferedInputStream(activity.getAssets().open(imageFn));
								BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(bis, false);
								bTemp = brd.decodeRegion(cropRect, options);
								bis.close();
								brd.recycle();
								}

							FileOutputStream fos = new FileOutputStream(fTemp);
							bTemp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
							fos.close();
							bTemp.recycle();
							System.gc();
								{
								FileInputStream fis = new FileInputStream(fTemp);
								ret = BitmapFactory.decodeStream(fis);
								ret = Bitmap.createScaledBitmap(ret, scrW, scrH, true);
								fis.close();
								}
							}

						// The old cache file is removed first, so a null result leaves no cache
						// behind.
						fCache.delete();
						if (ret != null)
							{
							FileOutputStream fos = new FileOutputStream(fCache);
							ret.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
							fos.close();
							}
						}
					catch (Exception ex)
						{
						// On any failure ret keeps its value, often null, and the callback still
						// runs.
						Log.d("app", imageFn);
						Log.d("app", Log.getStackTraceString(ex));
						}
					}

				try
					{
					callback.onLoaded(ret);
					}
				catch (Exception ex)
					{
					}
				}
			}).start();
		}

	/**
	 * Doubles the factor while both half-dimensions divided by it still exceed the request, so the
	 * sampled image stays at least as large as the request. For 4000x3000 against 1920x1080,
	 * halves 2000x1500 give 2, and the next check 750 > 1080 fails, so 2 is returned, giving
	 * 2000x1500.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
		{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
			{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
				{
				inSampleSize *= 2;
				}
			}
		return inSampleSize;
		}
	}
