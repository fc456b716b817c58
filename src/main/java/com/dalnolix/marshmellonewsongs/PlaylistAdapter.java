/*
 * Binds each RecyclerView row to the playlist item at the same index. Taps and context-menu
 * requests are forwarded with the row's adapter position, so the listeners can look the item up in
 * the same playlist. The current track is read again at every bind, so a change of current track
 * shows only after the affected rows are rebound.
 */
package com.dalnolix.marshmellonewsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the title and description of each track of a playlist, with the current track's title in
 * bold. A tap on a row goes to the PlaylistItemListener; a long press opens the activity's context
 * menu, which the PlaylistContextMenuListener fills in for that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemListener {
        void onPlaylistItemSelected(int position);
    }

    public interface PlaylistContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
                           PlaylistContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** Shows another list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list rather than failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here, because RecyclerView adds the row itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a recycled holder reports the row it
                // shows now; during layout changes it can be RecyclerView.NO_POSITION, which is
                // -1.
                itemListener.onPlaylistItemSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same late lookup as the click, so the menu is built for the row that is
                // long-pressed now.
                contextMenuListener.buildContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem gives null for an index outside the playlist, which clears both texts.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Only the current row is bold; every other row is set back to normal, because holders are
        // reused.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            // The two views are looked up once per holder rather than at every bind.
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
        }
    }
}
