/*
 * Shows a Playlist in a RecyclerView, one row per track with its title, and marks the current
 * track's row as activated. Each RowHolder listens for taps and context-menu requests on its row.
 * It passes the adapter position to the listeners given to the constructor. setPlaylist swaps the
 * whole list and redraws every row. Nothing here redraws rows when the cursor moves within the
 * same playlist.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist screens' list: a row per track showing its title, the current track's row
 * activated. A tap goes to the ItemClickListener, a long press builds the track's context menu
 * through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int trackIndex);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; getItem and getItemCount then report an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        // A null playlist or an out-of-range position gives null instead of throwing.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // playlist is never null here, because getItemCount is zero without one. Activated state
        // is set on every bind, so a recycled row does not keep another track's highlight; row
        // position and track index must be the same.
        holder.itemView.setActivated(playlist.getCurrentIndex() == position);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            // The row layout passed to the constructor must contain R.id.row_title.
            title = (TextView) row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being
                // removed, and the listener receives that value unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // The context menu uses the same adapter position, with the same -1 case.
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
