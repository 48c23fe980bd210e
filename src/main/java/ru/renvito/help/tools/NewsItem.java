/*
 * Holds one news post read from a JSON object, and lets an endless list controller overwrite an
 * existing item's fields in place. fromJSON takes the first photo attachment as the preview and
 * the second as the full image. When there is no second photo, the full image falls back to the
 * last photo seen. getImageNumByWidth turns a pixel width into an index into the photo width
 * table, and fromJSON passes such indexes to getAnyPhoto. Any parse failure yields a placeholder
 * item with id -1.
 */
package ru.renvito.help.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem extends EndlessBidirectionalController.EBCItem
{
  /**
   * Hour and minute, then day, month and year, in the device's default time zone.
   */
  static private final SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm dd.MM.yyyy");

  @Override
  public long getId(){ return id; }
  @Override
  public void copyFrom( Object _newItem )
  {
    if( _newItem instanceof NewsItem )
    {
      NewsItem item = (NewsItem)_newItem;
      id = item.id;
      offset = item.offset;
      date = item.date;
      text = item.text;
      imagePreviewUrl = item.imagePreviewUrl;
      imageUrl = item.imageUrl;
    }
  }

  public long id, offset;
  public String date, text, imagePreviewUrl, imageUrl;

  public NewsItem( long id, long offset,
                   String date, String text, String imagePreviewUrl, String imageUrl )
  {
    this.id = id;
    this.offset = offset;
    this.date = date;
    this.text = text;
    this.imagePreviewUrl = imagePreviewUrl;
    this.imageUrl = imageUrl;
  }

  /**
   * Each width maps to a photo key "photo_<width>"; indexes into this table are what
   * previewImageNum and imageNum mean.
   */
  static private final int[] photo_widths = { 75, 130, 604, 807, 1280, 2560 };
  static public final NewsItem fromJSON( JSONObject json, long offset, int previewImageNum, int imageNum )
  {
    NewsItem item;
    String imagePreviewUrl = null, imageUrl = null;
    try
    {
      if( json.has( "attachments" ) )
      {
        JSONArray ja = json.getJSONArray( "attachments" );
        JSONObject lastPhoto = null;
        for( int i = 0; i < ja.length(); ++i )
        {
          JSONObject jo = ja.getJSONObject(i);
          if( "photo".equals(jo.getString("type")) )
          {
            jo = jo.getJSONObject("photo");
            lastPhoto = jo;
            // The first photo fills the preview, the second fills the full image, and a third
            // photo ends the scan.
            if( imagePreviewUrl == null )
              imagePreviewUrl = getAnyPhoto( previewImageNum, jo );
            else if( imageUrl == null )
              imageUrl = getAnyPhoto( imageNum, jo );
            else
              break;
          }
        }
        // With exactly one photo, both URLs come from it, but each at its own requested size.
        if( imageUrl == null && lastPhoto != null )
          imageUrl = getAnyPhoto( imageNum, lastPhoto );
      }

      // The "date" value is in seconds and is multiplied by 1000 for Date's milliseconds.
      item = new NewsItem( json.getLong("id"), offset,
        sdfDate.format( new Date(json.getLong("date") * 1000) ),
        json.getString("text"), imagePreviewUrl, imageUrl );
    }
    catch( Exception e )
    {
      // A missing id, date or text, or a malformed attachment, lands here and gives null strings.
      item = new NewsItem( -1, -1, null, null, null, null );
    }
    return item;
  }
  // Looks for the requested size first, then smaller ones, then larger ones
  static String getAnyPhoto( int _ix, JSONObject joPhoto ) throws JSONException
  {
    // _ix must be 0 to 5. For example, _ix 2 tries photo_604, photo_130 and photo_75, then
    // photo_604 again, then photo_807 and upward, and returns null if none is present.
    int ix = _ix;
    for( ;ix >= 0; --ix )
    {
      if( joPhoto.has( "photo_" + photo_widths[ix] ) )
        return joPhoto.getString( "photo_" + photo_widths[ix] );
    }
    for( ix = _ix; ix < photo_widths.length; ++ix )
    {
      if( joPhoto.has( "photo_" + photo_widths[ix] ) )
        return joPhoto.getString( "photo_" + photo_widths[ix] );
    }
    return null;
  }

  /**
   * Returns the smallest index whose width is strictly greater than the given width, or the last
   * index if none is. The loop runs downward, so the last match it keeps is the smallest one: 600
   * gives 2 (604), 604 gives 3 (807), and 3000 gives 5.
   */
  static public final int getImageNumByWidth( int width )
  {
    int ret = photo_widths.length - 1;
    for( int i = photo_widths.length - 1; i >= 0; --i )
    {
      if( width < photo_widths[i] )
        ret = i;
    }
    return ret;
  }

  @Override
  public String toString()
  {
    return this.getClass().getSimpleName() + " { id: " + id + ", date: " + date + ", imagePreviewUrl: " + imagePreviewUrl + ", imageUrl: " + imageUrl + " }";
  }
}
