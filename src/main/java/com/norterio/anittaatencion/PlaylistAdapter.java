/*
 * Shows a playlist in a RecyclerView. The adapter reads rows from the Playlist it holds, inflates
 * the given row layout and binds each track's title and description. Each RowHolder registers
 * itself as its row's click and context-menu listener. It forwards both events, with the row's
 * adapter position, to the two listeners given at construction. setPlaylist swaps the source and
 * rebinds every row; without a playlist the list is empty.
 */
package com.norterio.anittaatencion;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, in the screen's row layout, the current track's row activated.
 * A tap goes to the {@link ItemClickListener}, a long press opens a context menu that the
 * {@link ContextMenuListener} fills.
 */
final class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                    Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The new playlist may be null; every row is redrawn because no finer change is known.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, null without a playlist or for a position outside it.
     */
    AudioItem getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives 0 rows, so RecyclerView never asks onBindViewHolder for a row when
        // there is no playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A position outside the playlist binds as a blank row instead of failing.
        holder.title.setText(item == null ? "" : item.title);
        String description = item == null ? null : item.description;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes only the title's
        // height.
        holder.description.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        // Every bind resets the activated state, so a recycled row never keeps a highlight from
        // the track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's item is being
            // removed, and the listener receives that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
