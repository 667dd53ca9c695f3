/*
 * Binds each track of a Playlist to a reused row view, reading the playlist only when RecyclerView
 * asks for a count or a row. Click and menu listeners are set once per holder in
 * onCreateViewHolder and look up the holder's position only when they fire. The current-track mark
 * is worked out at bind time, so it changes on screen only when the rows are bound again.
 */
package com.galvolix.kumpulanlaguminang;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by title, the current one marked. A tap goes to ItemClickListener; a
 * long press builds the row's context menu through ContextMenuListener, then adds the playback
 * and download entries, each in its group with the row's position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackItemSelected(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the title view found once, when the row is created, so binding does not search the row
     * again.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;

        RowHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for each row; it must hold a view with id row_title, which
     * onBindViewHolder fills.
     */
    private final int rowLayout;
    /**
     * May be null, which gives zero rows, so onBindViewHolder is never called without a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
                           final ContextMenuListener menuListener, final Playlist playlist, final int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every row is bound again, which also redraws the current-track mark.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the position is outside it, for example -1.
     */
    public Object getItem(final int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The position is read when the tap happens, so it follows rows that have moved
                // since binding; for a row being removed it can be -1, which is passed on as is.
                clickListener.onTrackItemSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view,
                                            final ContextMenu.ContextMenuInfo menuInfo) {
                final int position = holder.getAdapterPosition();
                // The listener's entries go in first; the adapter's own entries are added after
                // them.
                menuListener.populateContextMenu(menu, position);
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
                final AudioItem item = (AudioItem) getItem(position);
                // Download entries are added only for a track that can be downloaded and is not a
                // stream.
                if (item != null && item.isDownloadable() && !item.source.isStream()) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = playlist.itemAt(position);
        // A track with a null or empty title shows its uri instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Rows that are not current are set to transparent because holders are reused, and a
        // reused row would otherwise keep an old mark.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.current_row) : Color.TRANSPARENT);
    }
}
