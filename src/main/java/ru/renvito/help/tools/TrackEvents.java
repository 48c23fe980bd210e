package ru.renvito.help.tools;

/**
 * Callbacks from a track row: play/stop taps and seek-bar positions in seconds.
 */
public interface TrackEvents
{
  void onPlayStopPressed( TrackItem ti );
  void onPositionChanged( TrackItem ti, int position );
}
