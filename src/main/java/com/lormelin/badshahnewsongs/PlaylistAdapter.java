/*
 * Binds a Playlist that may be null or swapped later to RecyclerView rows; a null playlist shows
 * zero rows. Each row's text is rebuilt on bind from the playlist's current index and the cache's
 * view of the track's uri, so row state is never stored in the holder.
 */
package com.lormelin.badshahnewsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: title and description, the current track in bold and its
 * download state from the shared audio cache. A tap and a long press go to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the position at tap time, which RecyclerView reports as NO_POSITION (-1) while the row
     * is being removed; getItem then returns null.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            status = (TextView)row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount check it before use.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every row, because the new playlist may differ in size, tracks
     * and current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the position is out of range, for example -1.
     */
    public AudioItem getItem(int position) {
        return (playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read the position only when the event fires,
        // so a recycled holder reports the row it shows now.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Bind positions are below getItemCount, so item is non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // A current index of -1 matches no row, so nothing is bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);

        // The screens all keep their downloads in the shared cache file audio_cache.dat.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The downloaded check runs first, so a cached track reads as downloaded whatever its
        // status. The final empty text clears a label left from the row this holder showed before.
        CacheItem.Status status = (cache != null ? cache.getStatus(item.uri) : null);
        if (cache != null && cache.isInCache(item.uri)) {
            holder.status.setText(R.string.track_downloaded);
        }
        else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            holder.status.setText(R.string.track_downloading);
        }
        else {
            holder.status.setText("");
        }
    }
}
