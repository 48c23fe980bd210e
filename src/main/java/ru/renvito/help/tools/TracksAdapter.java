/*
 * Shows TrackItems in track_item rows. A new row gets a TrackItemViewHolder stored in its tag; a
 * recycled row reuses its holder, which is rebound to the item at the row's position. findItemById
 * scans the items in order and returns the first one with the given id, or null if there is none.
 */
package ru.renvito.help.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ru.renvito.help.R;

public class TracksAdapter extends ArrayAdapter<TrackItem>
{
  TrackEvents events;
  public TracksAdapter( Context context, TrackEvents events )
  {
    super( context, R.layout.track_item );
    this.events = events;
  }

  @Override
  public View getView( int position, View convertView, ViewGroup parent )
  {
    View v = convertView;
    TrackItemViewHolder tivh;
    if( v == null )
    {
      v = LayoutInflater.from( getContext() ).inflate( R.layout.track_item, parent, false );
      tivh = new TrackItemViewHolder( v, events );
      // The tag is how a recycled convertView finds its holder again in the branch below.
      v.setTag( tivh );
    }
    else
      tivh = (TrackItemViewHolder)v.getTag();

    // The row is rebound on every call, because a recycled row still shows its previous track.
    tivh.update( getItem( position ) );

    return v;
  }

  public TrackItem findItemById( long itemId )
  {
    TrackItem item;
    for( int i = 0; i < getCount(); ++i )
    {
      item = getItem( i );
      if( item.id == itemId )
        return item;
    }
    return null;
  }
}
