/*
 * Fills a RecyclerView with one row per Playlist item, showing its title and description and
 * marking the current track by activating the row. Taps and context-menu requests on a row go to
 * the two listener interfaces along with the row's position, so the owner decides what selecting a
 * track or opening its menu does. A null playlist gives an empty list, and setPlaylist swaps the
 * data and asks the view to rebind.
 */
package com.sylarel.tickingclocksounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The track list's rows: each track's title and description, the current track marked. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    interface TrackSelectionListener {
        void onTrackSelected(int index);
    }

    interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null, in which case getItemCount gives 0; set it through setPlaylist so the rows are
     * rebound.
     */
    Playlist playlist;

    TrackListAdapter(Context context, TrackSelectionListener selectionListener,
                     TrackMenuListener menuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, final int position) {
        // getItemCount returns 0 for a null playlist, so a bind happens only while a playlist is
        // in place.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state lets the row layout style the current track, and the mark is
        // refreshed only when the row is bound again.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is passed on, so it matches the playlist
                // until the data changes and rows are rebound.
                selectionListener.onTrackSelected(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.row_title);
            description = (TextView)itemView.findViewById(R.id.row_description);
        }
    }
}
