/*
 * Binds the tracks of a Playlist to RecyclerView rows and sends taps and context-menu requests
 * back out by position. Each bind shows the track's title and description and a detail text: a
 * formatted date when one parses, else a length. It also shows a state text: the playback state
 * when the row is the current track and is playing, paused or preparing, otherwise the download
 * status from the optional AudioCacheManager. Swapping the list or the cache rebinds every row.
 */
package com.obrerix.dubapps;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The rows of a playlist screen: each track's title, description, date or length, and what it
 * is doing now (playing, paused, or its download state). A tap and a long press on a row go to
 * the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Found once per inflated row, so binding does not search the view tree again.
         */
        final TextView title, description, detail, state;
        private final PlaylistAdapter adapter;

        RowHolder(View row, PlaylistAdapter adapter) {
            super(row);
            this.adapter = adapter;
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            detail = (TextView) row.findViewById(R.id.row_detail);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION while the row is being removed
            // or moved, and the listener receives it as given.
            adapter.clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Each long press builds a fresh menu, so the listener fills it for the row's current
            // position.
            adapter.menuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheManager cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        // Without a cache manager the state column shows only the playback state, and rows use the
        // default layout.
        this(context, clickListener, menuListener, playlist, null, R.layout.audio_list_row);
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, AudioCacheManager cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Notifies a full change, since the new list may differ in size and order.
        notifyDataSetChanged();
    }

    /** Where the rows read each track's download state; null for none. */
    public void setCacheManager(AudioCacheManager cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public Object getItem(int position) {
        // No list or an invalid position gives null.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false), this);
    }

    @Override
    public void onBindViewHolder(RowHolder row, int position) {
        // Only called for positions under getItemCount(), so a list is set and the item exists
        // here.
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        Date date = DateParser.parse(item.date);
        // A parsed date wins; otherwise a positive duration in seconds is formatted. With neither,
        // the cell is set to empty text so a recycled row keeps no old value.
        row.detail.setText(date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
                : item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : "");
        boolean current = playlist.isPlayingIndex(position);
        // The style is set in both cases because rows are recycled: a row that was once bold would
        // otherwise stay bold.
        row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        row.state.setText(state(item, current));
    }

    private String state(AudioItem item, boolean current) {
        if (current) {
            // Stopped and any other state fall through to the download status, as do all rows that
            // are not current.
            switch (playlist.playbackState) {
                case Playing:
                    return context.getString(R.string.status_playing);
                case Paused:
                    return context.getString(R.string.status_paused);
                case Preparing:
                    return context.getString(R.string.status_preparing);
                default:
                    break;
            }
        }
        // With no cache manager the state is blank.
        return cache == null ? "" : cache.getStatus(item.uri).getLabel(context);
    }

    @Override
    public int getItemCount() {
        // Reporting zero rows before a list is set keeps onBindViewHolder from running without
        // one.
        return playlist == null ? 0 : playlist.size();
    }
}
