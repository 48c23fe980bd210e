/*
 * Holds one audio track's metadata and its playback status, which is one of the TS_ constants and
 * starts as stopped. fromJson reads id, artist, title, url, duration and date, with date given in
 * seconds. It returns null if any field is missing or has the wrong type.
 */
package ru.renvito.help.tools;

import java.util.Date;

import org.json.JSONObject;

public class TrackItem
{
  public static final int TS_STOP = 0;
  public static final int TS_LOADING = 1;
  public static final int TS_PLAY = 2;

  public long id;
  public String artist, title, url;
  /**
   * Length in seconds; the row view multiplies it by 1000 to format it and uses it as the seek bar
   * maximum.
   */
  public int duration;
  public Date date;

  public int status = TS_STOP;

  public TrackItem( long id, String artist, String title, String url, int duration, Date date )
  {
    this.id = id;
    this.artist = artist;
    this.title = title;
    this.url = url;
    this.duration = duration;
    this.date = date;
  }

  static public final TrackItem fromJson( JSONObject json )
  {
    TrackItem item = null;
    try
    {
      item = new TrackItem(
        json.getLong( "id" ),
        json.getString( "artist" ),
        json.getString( "title" ),
        json.getString( "url" ),
        json.getInt( "duration" ),
        new Date( json.getLong( "date" ) * 1000 ) );
    } catch (Exception e) { }
    // Null here means the JSON could not be parsed into a track.
    return item;
  }
}
