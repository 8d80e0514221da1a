/*
 * Every setter follows one pattern: take the lock, create or update the entry through itemFor,
 * return early when nothing changed, then notify after releasing the lock. Readers return copies
 * or defaults (NONE, CacheItem.empty()) rather than null. Because the LinkedHashMap keeps access
 * order, every get, put or itemFor moves an entry to the end and may evict the eldest, which can
 * start a file deletion. Persistence runs through toJson and fromJson, wrapped by read and write
 * for the loader, saver and updater services.
 */
package com.ixlerel.dev17601.app613926;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries keyed by track uri, least recently used first, holding at most
 * capacity entries: the eldest is dropped beyond that and its downloaded file deleted in the
 * background (reported through deleteListener). All access is synchronized, because the service,
 * the screens' status tasks and the loader, saver and updater threads share one instance.
 * Every change worth saving (status, cached flag, path, resume position) is reported to
 * statusListener, outside the lock; progress alone is not.
 * The file format (an internal file, see read and write) is JSON:
 * {"version":1,"items":[{"uri","status","cached","fileName","path","progress","position"}]}.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /** Sentinel for "no map"; AudioCacheService replaces it in onCreate. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where downloads go: the app's external (else internal) files dir plus "/audio_cache". Set by
     * NetworkUtil.init, so maps can be built before a Context exists.
     */
    static volatile String defaultDirectory;

    /**
     * volatile because eviction callbacks and setters read these on threads other than the ones
     * that assign them.
     */
    volatile DeleteListener deleteListener;
    volatile CacheBinding.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // true selects access order, so the eldest entry is the least recently used. Example,
        // capacity 2: put a, put b, get a, put c evicts b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                // evicted runs inside put, under the map's lock, so it only starts the delete task
                // and does not wait for it.
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(final String uri, CacheItem item) {
        final String path = item.path;
        // Only a cached entry with a path owns a file; other evicted entries vanish without a
        // callback.
        if (item.cached && path != null && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onComplete(boolean success) {
                    // Read when the delete finishes, so a listener assigned after the eviction
                    // still gets the result.
                    DeleteListener listener = deleteListener;
                    if (listener != null) listener.onDeleted(uri, path, success);
                }
            }).execute(path);
        }
    }

    /** The entry for uri, created when missing. Call with the lock held. */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // Adding an entry here can evict another one and delete that entry's file.
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem.Status status) {
        CacheBinding.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public void setCached(String uri, boolean cached) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            if (item.cached == cached) return;
            item.cached = cached;
            status = item.status;
        }
        changed(uri, status);
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = itemFor(uri);
            if (item.status == status) return;
            item.status = status;
        }
        changed(uri, status);
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri reads as NONE and gains no entry; a known one still moves to the end of
        // the access order.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setProgress(String uri, int progressPercent) {
        itemFor(uri).progress = progressPercent;
    }

    public void setProgress(String uri, int progressPercent, CacheItem.Status status) {
        synchronized (this) {
            itemFor(uri).progress = progressPercent;
        }
        // Progress and status are set under two separate locks, so a reader between them can see
        // the new progress with the old status.
        setStatus(uri, status);
    }

    /**
     * A copy, so readers on other threads see a consistent entry; CacheItem.empty() when unknown.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized String getFilename(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public String getDirectory() {
        String directory = defaultDirectory;
        return directory != null ? directory : "";
    }

    /**
     * A file in the cache directory named after the uri's last path segment (query and fragment
     * dropped, unsafe characters replaced), prefixed with the uri's hash and, when another entry
     * already uses that path, a counter.
     */
    public synchronized String createPath(String uri) {
        // Example: a uri ending "/my song.mp3?x=1#t" loses "?x=1#t" here; if fileName yields "my
        // song.mp3", the space then becomes "_", giving "my_song.mp3".
        String segment = uri != null ? uri.replaceAll("[?#].*$", "") : "";
        String name = AudioCacheService.fileName(segment).replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name falls back to "audio", so the file still has a name after the prefix.
        if (name.length() == 0) name = "audio";
        // The hash keeps different uris with the same last segment apart; a negative hash prints
        // as eight hex digits, and a null uri uses "0_".
        String prefix = Integer.toHexString(uri != null ? uri.hashCode() : 0) + "_";
        String path = new File(getDirectory(), prefix + name).getPath();
        // Example: if another uri already owns "<dir>/1f_x.mp3", try "<dir>/1f_1_x.mp3", then
        // "_2_" and so on; the uri's own entry never counts as taken, so repeating the call
        // returns the same path.
        for (int n = 1; isPathTaken(uri, path); n++) {
            path = new File(getDirectory(), prefix + n + "_" + name).getPath();
        }
        return path;
    }

    private boolean isPathTaken(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Linear over all entries. It is called only from createPath, under the lock, and
            // iterating entrySet does not change the access order.
            if (path.equals(entry.getValue().path) && !entry.getKey().equals(uri)) return true;
        }
        return false;
    }

    public void setPath(String uri, String path) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            // null is stored as an empty path, so clearing with null or with an empty string is
            // the same change.
            String newPath = path != null ? path : "";
            if (newPath.equals(item.path)) return;
            item.path = newPath;
            item.fileName = AudioCacheService.fileName(newPath);
            status = item.status;
        }
        changed(uri, status);
    }

    /**
     * Stores the resume position (ms). Resetting an unknown uri to 0 adds no entry.
     */
    public void setPosition(String uri, int position) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = items.get(uri);
            // Skipping here keeps uris that were only ever reset from taking a slot and evicting
            // real entries.
            if (item == null && position == 0) return;
            item = itemFor(uri);
            if (item.position == position) return;
            item.position = position;
            status = item.status;
        }
        changed(uri, status);
    }

    /**
     * Merges other into this map: entries this map lacks are added, and for uris in both an entry
     * marked cached replaces one that is not.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        // The other map is copied under its own lock before this lock is taken, so the two locks
        // are never held together and merges in both directions cannot deadlock.
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if mine is uncached and theirs cached, theirs replaces mine; if both
                // are cached or theirs is uncached, mine stays. Added entries are copies, may
                // evict eldest entries (deleting their files), and are not reported to
                // statusListener.
                if (mine == null || (entry.getValue().cached && !mine.cached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Status is stored by name, so fromJson maps it back with valueOf rather than by
            // ordinal.
            array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
              .put("cached", item.cached).put("fileName", item.fileName).put("path", item.path)
              .put("progress", item.progress).put("position", item.position));
        }
        return new JSONObject().put("version", 1).put("items", array).toString();
    }

    /**
     * Statuses that only held while this process ran are restored as what they leave behind: an
     * interrupted download is queued again, and playback states become STOPPED.
     */
    static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        // capacity applies while loading: with more items than capacity the earliest are evicted,
        // and those cached with a path have their files deleted, unreported since deleteListener
        // is null.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(object.optString("status", "NONE"));
            } catch (IllegalArgumentException e) {
                // An unknown status name reads as NONE instead of failing the load.
                item.status = CacheItem.Status.NONE;
            }
            if (item.status == CacheItem.Status.DOWNLOADING) item.status = CacheItem.Status.QUEUED;
            if (item.status == CacheItem.Status.PLAYING || item.status == CacheItem.Status.STREAMING
              || item.status == CacheItem.Status.PAUSED) item.status = CacheItem.Status.STOPPED;
            item.cached = object.optBoolean("cached");
            item.fileName = object.optString("fileName", "");
            item.path = object.optString("path", "");
            item.progress = object.optInt("progress");
            item.position = object.optInt("position");
            // A missing uri throws JSONException and fails the whole load; read turns it into
            // IOException.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    /**
     * Reads the app-internal file filename; FileNotFoundException when it does not exist.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports as FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        try {
            return fromJson(bytes.toString("UTF-8"), AudioCacheService.cacheSize());
        } catch (JSONException e) {
            throw new IOException("Unreadable cache file " + filename + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes the app-internal file filename through a temporary file renamed over it, so a reader
     * never sees half a file. Writers are serialized, as the saver and updater run on their own
     * threads.
     */
    void write(Context context, String filename) throws IOException {
        byte[] data;
        try {
            // Serialised under the map's lock alone, before the class-wide lock, so the map is
            // never locked while disk I/O runs.
            data = toJson().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        // Class-wide because different instances can write the same file: the saver with the
        // registered map, the updater with one it read.
        synchronized (AudioCacheMap.class) {
            String temporary = filename + ".tmp";
            OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // If the rename fails, the old file is left as it was and the temporary file stays
            // behind.
            if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to write " + filename);
            }
        }
    }
}
