/*
 * Takes a loaded Bitmap, falls back to a default when it is null, optionally clips it to rounded
 * corners or a circle, and shows it in an ImageView. cornerRadius selects the shape: a positive
 * value is a radius in pixels, CIRCLE gives a circle, -1 to -99 is a radius as a percentage of the
 * width, and any other value leaves the image unchanged.
 */
package ru.renvito.help.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

public class ImageLoaderToImageView implements ImageLoader.OnImageLoadedCallback
{
	/**
	 * Sentinel value for cornerRadius, outside the -1..-99 percentage range.
	 */
	public static final int CIRCLE = -1000;
	Resources res;
	ImageView iv;
	Bitmap defBitmap = null;
	int cornerRadius = 0;
	
	public ImageLoaderToImageView(final Resources res, final ImageView iv, final Bitmap defBitmap)
	{
		this.res = res;
		this.iv = iv;
		this.defBitmap = defBitmap;		
	}

	public ImageLoaderToImageView(final Resources res, final ImageView iv, final Bitmap defBitmap, final int cornerRadius)
	{
		this.res = res;
		this.iv = iv;
		this.defBitmap = defBitmap;		
		this.cornerRadius = cornerRadius;		
	}

	
	/**
	 * Touches the ImageView, so it has to run on the view's UI thread; ImageLoader calls it
	 * through the Handler it was given.
	 */
	@Override
	public void OnImageLoaded(Bitmap bitmap)
	{
		try
		{
			if( iv != null )
			{
				Bitmap toShow;
				if( bitmap != null )
					toShow = bitmap;
				else
					toShow = defBitmap;
				
				// If both the loaded bitmap and the default are null, the view keeps its current
				// image.
				if( toShow != null )
				{
					if( cornerRadius > 0 )
						toShow = getRoundedCornerBitmap(toShow, cornerRadius, false);
					else if( cornerRadius == CIRCLE)
							toShow = getCircularBitmap( toShow );
					else if( cornerRadius < 0 && cornerRadius > -100 )
					{
						// Radius as a percentage of width: cornerRadius -10 on a 200 px wide image
						// gives a 20 px radius.
						final int cr = (int)((float)toShow.getWidth() * (float)(-cornerRadius) / 100f);
						toShow = getRoundedCornerBitmap(toShow, cr, false);
					}
					iv.setImageDrawable( new BitmapDrawable(res, toShow) );
				} 
			}
		} catch( Exception ex )
		{
    	    // Any failure while shaping or setting the image is only logged.
    	    Log.d("app", Log.getStackTraceString(ex));
		}
		System.gc(); 
	}
	
    /**
     * Draws an opaque rounded rectangle, then draws the image with SRC_IN so only pixels inside
     * the shape remain and the corners stay transparent. With square true the canvas is padded to
     * a square and the image centered, e.g. 100x60 becomes 100x100 with a 20 px top offset; the
     * shown calls all pass false.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels, final boolean square)
    {
    	int outWidth = bitmap.getWidth();
    	int outHeight = bitmap.getHeight();
    	int innerOffsetX = 0;
    	int innerOffsetY = 0;
    	if( square && outWidth != outHeight )
    	{
    		if( outHeight > outWidth )
    		{
    			outWidth = outHeight; 
    			innerOffsetX = (outWidth - bitmap.getWidth()) / 2;
    		} else
    		{
    			outHeight = outWidth;
    			innerOffsetY = (outHeight - bitmap.getHeight()) / 2;
    		}	
    	}
    	
        Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect innerRect = new Rect(innerOffsetX, innerOffsetY, bitmap.getWidth()+innerOffsetX, bitmap.getHeight()+innerOffsetY);
        final RectF rectF = new RectF(new Rect(0, 0, outWidth, outHeight));
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff424242);
        paint.setFilterBitmap( true );
        // Clears the canvas to transparent so everything outside the shape has alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect( rectF, roundPx, roundPx, paint );
        paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ));
        canvas.drawBitmap( bitmap, null, innerRect, paint );

        System.gc(); 
        
        return output;
    }
    
    /**
     * Pads to a square the size of the longer side, centers the image in it, and keeps only the
     * inscribed circle. Example: 100x60 gives a 100x100 result with yofs 20, and the image is
     * drawn into 0,20 to 100,80. Returns null if drawing throws.
     */
    private Bitmap getCircularBitmap( Bitmap bitmap )
    {
        Bitmap result = null;
    	try
    	{
    		int bw = bitmap.getWidth();
    		int bh = bitmap.getHeight();
    		if( bw > bh )
    			bh = bw;
    		if( bh > bw )
    			bw = bh;
    		final int xofs = (bw - bitmap.getWidth()) / 2;
    		final int yofs = (bh - bitmap.getHeight()) / 2;
	        result = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas( result );
	        Paint paint = new Paint();
	        Rect drect = new Rect(xofs, yofs, bw-xofs, bh-yofs);
	        
	        paint.setAntiAlias(true);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setColor(Color.BLACK);
	        paint.setFilterBitmap( true );
	        canvas.drawARGB(0, 0, 0, 0);
	        // Circle of radius bw/2 centered in the square; integer division rounds an odd side
	        // down.
	        canvas.drawCircle(bw/2, bh/2, bw/2, paint );
	        paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ));
	        canvas.drawBitmap( bitmap, null, drect, paint );
	        System.gc(); 
		} catch( Exception ex )
		{
			result = null;
		}
        return result;
    }
}
