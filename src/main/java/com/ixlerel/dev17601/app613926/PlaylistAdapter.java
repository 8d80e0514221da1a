/*
 * Feeds a RecyclerView from a Playlist, drawing each AudioItem's title, description and cache
 * status, and building each row's tap and long-press actions. The Playlist and the CacheBinding
 * are swapped in through setters, and each setter redraws every row. A null playlist yields an
 * empty list, and a null cache hides all status text and cache menu entries. While attached to a
 * RecyclerView, a local broadcast receiver redraws the rows on cache status changes, so attaching
 * and detaching must pair up to register and unregister it. ViewHolders forward taps and long
 * presses to the two listeners by adapter position.
 */
package com.ixlerel.dev17601.app613926;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a Playlist: title, description and the cache state of a remote track, redrawn on the
 * cache's status changes. The current track's row is highlighted. A tap goes to the
 * ItemClickListener; a long press opens a context menu with the cache and playback entries that
 * fit the row, then the screen's own entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the raw adapter position of the tapped row; onClick does not filter it, so it can
     * be RecyclerView.NO_POSITION while a row is being removed.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called after the adapter has added any cache entries, so the screen's entries follow them in
     * the same menu; position is never NO_POSITION here.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private static final int HIGHLIGHT_COLOR = 0x3380CBC4;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain the row_title, row_description and
     * row_status TextViews that ViewHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount is 0 and no row is bound.
     */
    private Playlist playlist;
    /**
     * Null until setCache is called, and until then no status text or cache entries appear.
     */
    private CacheBinding cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(CacheBinding cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** Redraws the rows whenever AudioCacheService reports a changed entry, while in a list. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast names no item, so every row is redrawn.
            if (cache != null) notifyDataSetChanged();
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Registration is tied to attachment rather than to construction, so a detached adapter
        // stops receiving and the receiver does not outlive the list.
        IntentFilter filter = new IntentFilter("com.ixlerel.dev17601.app613926.AudioCache.broadcast.STATUS_CHANGE");
        // An intent matches only if all its categories appear in the filter, so senders that add
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    /** The AudioItem of the row, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A missing item returns before any view is touched, so a recycled holder keeps what it
        // was last bound to.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) return;
        String title = item.title;
        if (TextUtils.isEmpty(title)) {
            // Without a title, the part after the last '/' is shown: "a/b.mp3" gives "b.mp3", and
            // a uri with no '/' is shown whole because lastIndexOf returns -1 and substring(0) is
            // the full string.
            title = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        }
        holder.title.setText(title);
        setText(holder.description, item.description);
        setText(holder.status, statusText(item));
        // Activated and selected both follow the current row so that state-list drawables in the
        // row layout can react to it.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current);
        if (current) {
            holder.itemView.setBackgroundColor(HIGHLIGHT_COLOR);
        } else {
            // Holders are recycled between current and other rows, so the background saved when
            // the holder was made must be put back here.
            holder.itemView.setBackground(holder.background);
        }
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null or empty text hides the view with GONE, so a row without a description or status
        // takes no space for it.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** Only remote tracks that are neither live streams nor podcast feeds have a cache state. */
    private static boolean isCacheable(AudioItem item) {
        return item.isRemote() && !item.trackType.isLiveStream() && item.trackType != AudioItem.TrackType.PODCAST;
    }

    private String statusText(AudioItem item) {
        if (cache == null || !isCacheable(item)) return null;
        CacheItem cacheItem = cache.getItem(item.uri);
        // Queued and downloading are checked before the cached flags; a finished download shows as
        // downloaded if either the entry says cached or the binding finds the file, and anything
        // else shows no status.
        if (cacheItem.status == CacheItem.Status.QUEUED) {
            return context.getString(R.string.status_queued);
        }
        if (cacheItem.status == CacheItem.Status.DOWNLOADING) {
            return context.getString(R.string.status_downloading);
        }
        if (cacheItem.cached || cache.isCached(item.uri)) {
            return context.getString(R.string.status_downloaded);
        }
        return null;
    }

    /** Groups 11-19: the cache and playback entries the screens handle in onContextItemSelected. */
    private void addCacheEntries(ContextMenu menu, int position, AudioItem item) {
        // Callers must check first that cache is set and the item is cacheable, as
        // onCreateContextMenu does.
        CacheItem cacheItem = cache.getItem(item.uri);
        CacheItem.Status status = cacheItem.status;
        boolean cached = cache.isCached(item.uri);
        // Queued counts as downloading, so both states offer Cancel download and neither offers
        // Download.
        boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        // The current row follows the player while it plays or pauses; other rows keep their cache status.
        boolean live = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.State.Stopped;
        // For the current row while the player is Paused, live and paused are true and playing is
        // false, giving Resume and Stop whatever the cache says; for another row with status
        // STREAMING, live is false and playing is true, giving Pause and Stop.
        boolean paused = live ? playlist.playerState == AudioService.State.Paused : status == CacheItem.Status.PAUSED;
        boolean playing = live ? !paused : status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING;
        // Download entries appear only when nothing is stored and nothing is under way.
        if (!cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play is offered only to a cached row that is neither playing nor paused, so it never
        // appears beside Resume or Pause.
        if (cached && !playing && !paused) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // A stored position above zero also offers playing the cached track from its start.
        if (cached && cacheItem.position > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Looks up the row's views and keeps its original background once per inflated row, and serves
     * as both the click and the context-menu listener for that row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;
        final Drawable background;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
            // Read before any bind changes the background, so rows that are no longer current can
            // get it back.
            background = itemView.getBackground();
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // A row that is unbound or still waiting for a layout gets no menu entries at all, not
            // even the screen's.
            if (position == RecyclerView.NO_POSITION) return;
            AudioItem item = playlist != null ? playlist.getItem(position) : null;
            if (item != null && cache != null && isCacheable(item)) {
                addCacheEntries(menu, position, item);
            }
            // The screen's entries are always added after the cache entries, so they appear below
            // them.
            menuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
