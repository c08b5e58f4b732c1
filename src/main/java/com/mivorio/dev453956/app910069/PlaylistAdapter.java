/*
 * A RecyclerView adapter that draws its rows from a shared Playlist and an optional AudioCacheApi.
 * Both references can be swapped at run time through the setters, and each swap rebinds every row.
 * Each ViewHolder sends its taps and long-presses back to the listeners given to the adapter,
 * using the row's adapter position at that moment.
 */
package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: the title, the cache status and the saved position (read from the
 * AudioCacheApi, when one is set), with the playlist's current track marked. A tap reports
 * onItemClick; a long-press builds the row's context menu through onItemContextMenu, whose
 * choices reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null, in which case the list shows no rows and binding hides every detail.
     */
    Playlist playlist;
    private AudioCacheApi cache;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener,
                           Playlist playlist, AudioCacheApi cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because any row's title, marker or status may differ in the
        // new playlist.
        notifyDataSetChanged();
    }

    /** A null cache hides the status and position of every row. */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With a null playlist the list is empty, so onBindViewHolder is only reached with a
        // playlist set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.titleView.setText(item != null ? item.title : null);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned whether or
        // not their row is current.
        holder.markerView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);

        // Both start null on each bind because holders are recycled: without the reset a row with
        // no cache data would show the previous row's text.
        CharSequence status = null;
        String progress = null;
        if (cache != null && item != null) {
            CacheItem.CacheItemStatus cacheStatus = cache.getStatus(item.uri);
            if (cacheStatus != null) {
                status = cacheStatus.getDisplayText(context);
            }
            // The saved playback position in milliseconds, -1 when none.
            int savedPosition = cache.getProgress(item.uri);
            // Only a positive position is shown, so -1 (none) and 0 (not started) both hide the
            // progress view.
            if (savedPosition > 0) {
                progress = TimeFormatter.formatMillis(savedPosition);
            }
        }
        holder.statusView.setText(status);
        // GONE removes an empty view from the layout, so rows without cache data take no space for
        // it.
        holder.statusView.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
        holder.progressView.setText(progress);
        holder.progressView.setVisibility(TextUtils.isEmpty(progress) ? View.GONE : View.VISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.DividerAware {
        final TextView titleView, statusView, progressView;
        final View markerView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.playlist_row_title);
            statusView = (TextView) itemView.findViewById(R.id.playlist_row_status);
            progressView = (TextView) itemView.findViewById(R.id.playlist_row_progress);
            markerView = itemView.findViewById(R.id.playlist_row_marker);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position is read at tap time, so it is correct even if rows moved since this
                // holder was bound.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is no longer in the adapter, for example while it is being
            // removed, and then no menu items are added.
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onItemContextMenu(menu, position);
            }
        }

        /** Every episode row is set off from the one above it. */
        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }
}
