/*
 * Binds one TrackItem to a list row and forwards the row's play/stop taps and seek-bar releases to
 * a TrackEvents listener. update resets the row for a track. While loading, it hides the play
 * button and shows the spinner; the seek bar spans the duration in seconds and is enabled only
 * while playing. updateLoadingProgress and updatePosition are called separately to show download
 * percentage and playback position. lastTrackItem records which track the row currently shows, so
 * callbacks pass the right track after the row is recycled for another item.
 */
package ru.renvito.help.tools;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.renvito.help.R;

public class TrackItemViewHolder
{
  /**
   * Formatted with the UTC time formatter, so it always shows 00:00:00.
   */
  static final Date zeroDate = new Date( 0 );
  static final SimpleDateFormat sdfDate = new SimpleDateFormat( "dd.MM.yyyy" );
  /**
   * HH covers only one day, so a span of 24 hours or more wraps back to 00.
   */
  static final SimpleDateFormat sdfTrackTime = new SimpleDateFormat( "HH:mm:ss" );

  static
  {
    // Positions and durations are spans from epoch zero, so they are formatted in UTC.
    sdfTrackTime.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
  }

  ImageView ivPlayStop;
  ProgressBar pbPlayLoadingProgress;
  TextView tvLoadingProgress, tvArtist, tvTitle, tvDate, tvPosition, tvDuration;
  SeekBar sbPosition;

  TrackEvents events;

  /**
   * Stays -1 until the first update call.
   */
  public long lastTrackId = -1;
  public TrackItem lastTrackItem = null;

  View.OnClickListener oclPlayStop = new View.OnClickListener()
  {
    @Override
    public void onClick( View v )
    {
      // Passes null if the row was never bound.
      events.onPlayStopPressed( lastTrackItem );
    }
  };

  /**
   * Only the release of the thumb is reported, so the listener gets one seek per drag instead of
   * one per step.
   */
  SeekBar.OnSeekBarChangeListener sbosbcl = new SeekBar.OnSeekBarChangeListener()
  {
    @Override
    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {  }

    @Override
    public void onStartTrackingTouch( SeekBar seekBar ) {  }

    @Override
    public void onStopTrackingTouch( SeekBar seekBar )
    {
      try
      {
        // The progress is in seconds because the maximum is set to the duration; exceptions from
        // the listener are swallowed.
        events.onPositionChanged( lastTrackItem, seekBar.getProgress() );
      } catch( Exception e ) { }
    }
  };

  public TrackItemViewHolder( View v, TrackEvents events )
  {
    this.events = events;
    ivPlayStop = (ImageView)v.findViewById( R.id.ivPlayStop );
    ivPlayStop.setOnClickListener( oclPlayStop );
    pbPlayLoadingProgress = (ProgressBar)v.findViewById( R.id.pbPlayLoadingProgress );
    // The percentage label stays hidden until updateLoadingProgress receives a value in range.
    tvLoadingProgress = (TextView)v.findViewById( R.id.tvLoadingProgress ); tvLoadingProgress.setVisibility( View.GONE );
    tvArtist = (TextView)v.findViewById( R.id.tvArtist );
    tvTitle = (TextView)v.findViewById( R.id.tvTitle );
    tvDate = (TextView)v.findViewById( R.id.tvDate );
    tvPosition = (TextView)v.findViewById( R.id.tvPosition );
    tvDuration = (TextView)v.findViewById( R.id.tvDuration );
    sbPosition = (SeekBar)v.findViewById( R.id.sbPosition ); sbPosition.setOnSeekBarChangeListener( sbosbcl );
  }

  public void update( TrackItem item )
  {
    lastTrackId = item.id;
    lastTrackItem = item;

    pbPlayLoadingProgress.setVisibility( (item.status == TrackItem.TS_LOADING) ? View.VISIBLE : View.GONE );
    // A row recycled from a loading track would otherwise keep showing the old percentage.
    if( item.status != TrackItem.TS_LOADING )
      tvLoadingProgress.setVisibility( View.GONE );
    ivPlayStop.setVisibility( (item.status != TrackItem.TS_LOADING) ? View.VISIBLE : View.GONE );
    // The button shows stop while playing and play in every other state.
    ivPlayStop.setBackgroundResource( (item.status == TrackItem.TS_PLAY) ? R.drawable.radio_stop : R.drawable.radio_play );
    tvArtist.setText( item.artist );
    tvTitle.setText( item.title );
    tvDate.setText( sdfDate.format( item.date ) );
    tvPosition.setText( sdfTrackTime.format( zeroDate ) );
    // Seconds become milliseconds; for example, 245 gives 245000 ms, shown as 00:04:05.
    tvDuration.setText( sdfTrackTime.format( new Date( item.duration * 1000 ) ) );
    sbPosition.setMax( item.duration );
    // Position is reset on every bind; updatePosition moves it afterwards.
    sbPosition.setProgress( 0 );
    sbPosition.setEnabled( item.status == TrackItem.TS_PLAY );
  }

  public void updateLoadingProgress( int percent )
  {
    // Only 0 to 100 shows a label; any other value, such as -1, hides it.
    if( percent > -1 && percent <= 100 )
    {
      if( tvLoadingProgress.getVisibility() != View.VISIBLE )
        tvLoadingProgress.setVisibility( View.VISIBLE );
      tvLoadingProgress.setText( percent + "%" );
    }
    else
    {
      if( tvLoadingProgress.getVisibility() == View.VISIBLE )
        tvLoadingProgress.setVisibility( View.GONE );
    }
  }

  public void updatePosition( int curPos )
  {
    sbPosition.setProgress( curPos );
    // For example, 61 seconds shows as 00:01:01.
    tvPosition.setText( sdfTrackTime.format( new Date( curPos * 1000 ) ) );
  }
}
