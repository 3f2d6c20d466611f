/*
 * Shows a playlist as RecyclerView rows: each bound row gets the track title, its date formatted
 * for the locale when it parses, and the cache's label for the track's URI. The screen swaps the
 * playlist or cache through the setters, and each setter redraws every row. With no playlist the
 * list is empty. Taps and long presses go back to the two listeners with the row's current adapter
 * position, not the position it was bound at.
 */
package com.za2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * One row per track of a playlist: title, date and cache status. A tap opens the episode, a long
 * press builds its context menu through the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Marks a screen that hands the adapter new playlists.
     */
    public interface PlaylistChangeListener {
    }

    /**
     * Marks a screen that hands the adapter the cache whose states the rows show.
     */
    public interface CacheStateListener {
    }

    /**
     * Holds the three text views of one inflated playlist_row, found once so rebinding a recycled
     * row skips the lookups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            status = (TextView) row.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final EpisodeListCallbacks.EpisodeOpenListener openListener;
    private final EpisodeListCallbacks.EpisodeMenuListener menuListener;
    /**
     * Null until the screen supplies one; getItemCount then reports zero rows, so onBindViewHolder
     * is never asked for an item.
     */
    private Playlist playlist;
    /**
     * May be null; rows then show an empty status.
     */
    private AudioCacheApi cache;

    public PlaylistAdapter(Context context, EpisodeListCallbacks.EpisodeOpenListener openListener,
                           EpisodeListCallbacks.EpisodeMenuListener menuListener, Playlist playlist, AudioCacheApi cache) {
        this.context = context;
        this.openListener = openListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since any track can differ in the new list.
        notifyDataSetChanged();
    }

    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        // Every row's status label depends on the cache, so all rows are rebound.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still lets the row's layout parameters apply.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        // playlist is non-null here, since with none getItemCount is zero and no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A date that DateParser cannot read comes back null and is shown as the raw text.
        Date date = DateParser.parse(item.date);
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.date);
        holder.status.setText(cache != null ? cache.getStatus(item.uri).getLabel(context) : "");
        // Listeners are set again on every bind because a recycled holder may now show another
        // track.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at tap time so a row moved after binding still opens
                // the right track; it is NO_POSITION (-1) while the adapter is updating.
                openListener.openEpisode(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
