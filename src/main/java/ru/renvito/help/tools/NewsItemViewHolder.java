/*
 * Binds a news item's text and preview image to a list row's views. The first holder created
 * decodes a default preview bitmap into static fields that all later holders share. update then
 * asks ImageLoader to fetch the preview URL, with that bitmap as the default, and logs any
 * exception instead of throwing.
 */
package ru.renvito.help.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.renvito.help.App;
import ru.renvito.help.R;

public class NewsItemViewHolder
{
  ImageView ivPreview;
  TextView tvText;

  static public Bitmap bDef = null;
  static public BitmapDrawable bdDef = null;

  public NewsItemViewHolder( View v )
  {
    ivPreview = (ImageView)v.findViewById( R.id.ivPreview );
    tvText = (TextView)v.findViewById( R.id.tvText );
    // The decode happens once per process; later holders reuse the static bitmap.
    if( bDef == null )
    {
      Resources res = App.inst().getResources();
      bDef = BitmapFactory.decodeResource( res, R.drawable.news_def_preview );
      bdDef = new BitmapDrawable( res, bDef );
    }
  }

  public void update( NewsItem item )
  {
    try
    {
      tvText.setText( item.text );

      // The tag records which URL this view was last asked to show.
      ivPreview.setTag( item.imagePreviewUrl );
      // The header pair sends Cache-Control max-age=0 with the image request.
      ImageLoader.getImage( App.inst().uiHandler(), item.imagePreviewUrl, new ImageLoaderToImageView(App.inst().getResources(), ivPreview, bDef, -12 ), "Cache-Control", "max-age=0" );
    }
    catch( Exception ex )
    {
      Log.d( "app", Log.getStackTraceString( ex ) );
    }
  }
}
