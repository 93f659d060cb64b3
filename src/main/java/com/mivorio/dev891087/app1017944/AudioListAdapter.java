/*
 * Adapts a Playlist to RecyclerView rows, reading each row's title and cache status only at bind
 * time. Replacing the playlist or cache manager rebinds every row, so no row keeps its own copy of
 * either. Each RowHolder registers itself as the click and context-menu listener of its row. It
 * looks up the current adapter position when the event arrives, not when the row was bound, so
 * events still reach the right track after the list shifts.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list of a podcast screen: one row per playlist track, from the row layout the
 * screen passes (views title_text and status_text), showing the track's title and the state the
 * cache manager reports for it. A tap goes to the ItemClickListener, a long-press builds the
 * row's context menu through the ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used both to inflate rows and to resolve the status labels' string resources.
     */
    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null, in which case the adapter reports no rows.
     */
    private Playlist playlist;
    private AudioCacheManager cacheManager;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                            Playlist playlist, AudioCacheManager cacheManager, @LayoutRes int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is refreshed because the new playlist may differ at every position.
        notifyDataSetChanged();
    }

    /** Null while the cache service is not bound; the rows then show no state. */
    public void setCacheManager(AudioCacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    /** The AudioItem at that position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout's params apply.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed here: RecyclerView binds only positions below getItemCount(),
        // which is 0 while playlist is null.
        AudioItem item = playlist.getItem(position);
        String title = item.title;
        // A null or empty title falls back to the URI, so a track with title "" shows its address
        // instead of a blank row.
        holder.titleView.setText(title != null && title.length() > 0 ? title : item.uri);
        // The status is always set, to "" when unbound, so a recycled row never keeps the label of
        // the track it showed before.
        holder.statusView.setText(cacheManager != null ? cacheManager.getStatus(item.uri).getLabel(context) : "");
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView statusView;

        RowHolder(View itemView) {
            super(itemView);
            // The row layout passed to the constructor must contain both ids, or these fields end
            // up null.
            titleView = (TextView) itemView.findViewById(R.id.title_text);
            statusView = (TextView) itemView.findViewById(R.id.status_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time because rows move as the list changes;
            // NO_POSITION means the row is being removed or laid out.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null)
                itemClickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position check as onClick, so no menu entries are added for a row that has no
            // adapter position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null)
                contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
