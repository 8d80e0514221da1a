/*
 * Holds the tracks of one screen, tracks the current row and steps through them under repeat and
 * shuffle rules. Navigation works on positions in the play order, mapped to rows through rowAt and
 * positionOf, so currentIndex is always a row or -1. matches compares ids plus a uri signature
 * cached in a static weak map until prepareComparison clears it. PlaylistExpander gathers entries
 * from resources or RSS podcast feeds and builds a Playlist. PlaylistLoader saves a playlist's
 * entries and modes to JSON and rebuilds one from them.
 */
package com.ixlerel.dev17601.app613926;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The tracks of one screen, built from four parallel lists as the `*_track_*` string-arrays hold
 * them (file, title, description, track type). Rows keep their order, so getItem(i) is by row; the
 * play order is a separate permutation that shuffle() randomises and next()/previous() follow
 * while the shuffle mode is SHUFFLE.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Compared case-insensitively after trimming, so " Podcast " also counts as a podcast.
     */
    private static final String TYPE_PODCAST = "podcast";
    /**
     * Used as both the connect timeout and the read timeout of feed downloads.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** uri signatures worked out since the last prepareComparison(), one per playlist instance. */
    private static final Map<Playlist, String> signatures = new WeakHashMap<>();

    public String id;
    public String title;
    /** Assets folder of the asset tracks (src/main/assets/audio); empty means the assets root. */
    public String audioFolder = "audio";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public String ownerClassName;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * These lists are copies of the constructor's arguments and are kept as given, so
     * PlaylistLoader.save writes back exactly the entries the playlist was built from.
     */
    public final List<String> files;
    public final List<String> titles;
    public final List<String> descriptions;
    public final List<String> trackTypes;

    /**
     * One AudioItem per file entry; the other lists may be shorter, and their missing values read
     * as "".
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Holds each row exactly once; it starts as 0..n-1 and only shuffle() reorders it, always
     * keeping a permutation.
     */
    private final List<Integer> order = new ArrayList<>();
    /** False until shuffle() first runs: the screens set shuffleMode on a loaded list directly. */
    private boolean shuffled;
    /**
     * -1 means no current track; setCurrentIndex and the navigation methods keep it at -1 or a
     * valid row.
     */
    private int currentIndex = -1;

    /**
     * Package-private: playlists come from PlaylistExpander.build or PlaylistLoader.buildPlaylist,
     * which set the modes afterwards.
     */
    Playlist(String id, String title, List<String> files, List<String> titles, List<String> descriptions, List<String> trackTypes) {
        this.id = id;
        this.title = title;
        this.files = new ArrayList<>(files);
        this.titles = new ArrayList<>(titles);
        this.descriptions = new ArrayList<>(descriptions);
        this.trackTypes = new ArrayList<>(trackTypes);
        for (int i = 0; i < this.files.size(); i++) {
            String file = at(this.files, i);
            items.add(new AudioItem(file, at(this.titles, i), at(this.descriptions, i),
                    AudioItem.TrackType.fromName(at(this.trackTypes, i), file)));
            order.add(i);
        }
    }

    /**
     * Setting SHUFFLE through here shuffles at once, whereas assigning the field directly waits
     * for shuffledOrder.
     */
    private void setModes(RepeatMode repeat, ShuffleMode shuffle, UpdateMode update, String owner) {
        repeatMode = repeat;
        shuffleMode = shuffle;
        updateMode = update;
        ownerClassName = owner;
        if (shuffle == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** True when the types array names a podcast feed (with a file entry), which EXPAND turns into tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // A types entry with no matching file entry does not count, because at() returns ""
            // past the end of the files array.
            if (isPodcast(types[i]) && !TextUtils.isEmpty(at(files, i))) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the uri signatures matches() worked out, so changed playlists are compared afresh. */
    public static void prepareComparison() {
        // The map is also the lock in signature(), since WeakHashMap is not thread-safe.
        synchronized (signatures) {
            signatures.clear();
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two playlists with the same id but different tracks still count as
        // the same; matches also compares the uris.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Same id and the same item uris in the same row order. */
    public boolean matches(Object o) {
        if (!(o instanceof Playlist)) return false;
        Playlist other = (Playlist) o;
        // Only ids and uris are compared; titles, descriptions, track types and modes do not
        // affect the result.
        return TextUtils.equals(id, other.id) && signature().equals(other.signature());
    }

    /**
     * Playlist keeps Object's equals and hashCode, so the map is keyed by instance, and an entry
     * goes away once its playlist becomes unreachable.
     */
    private String signature() {
        synchronized (signatures) {
            String signature = signatures.get(this);
            if (signature == null) {
                StringBuilder builder = new StringBuilder();
                for (AudioItem item : items) {
                    // The newline after each uri keeps ["ab", "c"] and ["a", "bc"] from producing
                    // the same signature.
                    builder.append(item.uri).append('\n');
                }
                signature = builder.toString();
                signatures.put(this, signature);
            }
            return signature;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first row that isSameAs the item, whereas indexOf(String) rejects uris
            // that occur twice.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    /** The row of the only item with this uri; -1 when no item or more than one has it. */
    public int indexOf(String uri) {
        int found = -1;
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                // A second match returns -1 at once: with uris [a, b, a], indexOf("a") is -1 and
                // indexOf("b") is 1.
                if (found != -1) return -1;
                found = i;
            }
        }
        return found;
    }

    /** A new random play order; the current track, if any, comes first. */
    public void shuffle() {
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop that value, not the element at that position.
            // Example: order [2, 0, 3, 1] with current row 3 becomes [3, 2, 0, 1], so next() then
            // moves to row 2.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffled = true;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int pos = 0; pos < size(); pos++) {
            // Compares position by position through rowAt, so in SEQUENTIAL mode any two lists of
            // equal size match, and a SHUFFLE list not yet shuffled gets its first shuffle here.
            if (rowAt(pos) != other.rowAt(pos)) return false;
        }
        return true;
    }

    public void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // Without a current track, the move starts at position 0 rather than the last position.
        // ONE_TRACK does not hold previous() in place.
        int pos = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (pos < 0) {
            // Example in SEQUENTIAL with four rows and current row 0: pos becomes -1, so
            // ALL_TRACKS wraps to row 3 and the other modes stay on row 0.
            pos = (repeatMode == RepeatMode.ALL_TRACKS) ? count - 1 : 0;
        }
        currentIndex = rowAt(pos);
    }

    /**
     * ONE_TRACK repeats the track only when playback advances by itself. At the end, ALL_TRACKS
     * wraps; otherwise an automatic advance leaves no current track and a manual one stays on the
     * last.
     */
    public void next(AdvanceType type) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        boolean hasCurrent = isValidIndex(currentIndex);
        if (hasCurrent && repeatMode == RepeatMode.ONE_TRACK && type == AdvanceType.AUTOMATIC) {
            return;
        }
        // Example in SEQUENTIAL with three rows and current row 2: pos is 3, so ALL_TRACKS goes to
        // row 0, an automatic advance clears to -1 and a manual one leaves row 2.
        int pos = hasCurrent ? positionOf(currentIndex) + 1 : 0;
        if (pos < count) {
            currentIndex = rowAt(pos);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = rowAt(0);
        } else if (type == AdvanceType.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    private int rowAt(int pos) {
        // In SEQUENTIAL the position is the row itself; the order list is only consulted in
        // SHUFFLE.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder().get(pos) : pos;
    }

    private int positionOf(int row) {
        // In SHUFFLE this is a linear scan of the permutation on every call.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder().indexOf(row) : row;
    }

    /** A list switched to SHUFFLE through the field gets its random order on first use. */
    private List<Integer> shuffledOrder() {
        if (!shuffled) shuffle();
        return order;
    }

    private static boolean isPodcast(String type) {
        return type != null && TYPE_PODCAST.equalsIgnoreCase(type.trim());
    }

    /**
     * Both at() helpers fill gaps with "", so parallel arrays of different lengths or with null
     * entries never throw.
     */
    private static String at(String[] values, int i) {
        return (values != null && i < values.length && values[i] != null) ? values[i] : "";
    }

    private static String at(List<String> values, int i) {
        return (i < values.size() && values.get(i) != null) ? values.get(i) : "";
    }

    /**
     * Collects track entries (from the resource arrays, or from a playlist it was seeded with) and
     * builds a Playlist from them. expand() replaces each podcast entry with the feed's episodes.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public List<String> files = new ArrayList<>();
        public List<String> titles = new ArrayList<>();
        public List<String> descriptions = new ArrayList<>();
        public List<String> trackTypes = new ArrayList<>();

        /**
         * Volatile because expand runs on a worker thread while cancel and the status getters are
         * called from other threads.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** Takes the title of an activity context and the context's class as owner. */
        public PlaylistExpander(Context context) {
            // Only an Activity supplies a title; for any other context title stays null, and this
            // constructor never sets an id.
            if (context instanceof Activity) {
                CharSequence label = ((Activity) context).getTitle();
                title = (label != null) ? label.toString() : null;
            }
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends the entries of the four string-arrays as they are (podcast entries included). */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] fileArray = res.getStringArray(filesRes);
            String[] titleArray = res.getStringArray(titlesRes);
            String[] descriptionArray = res.getStringArray(descriptionsRes);
            String[] typeArray = res.getStringArray(typesRes);
            // Each call makes fresh copies and then appends, so entries from earlier calls are
            // kept.
            copyLists();
            for (int i = 0; i < fileArray.length; i++) {
                add(at(fileArray, i), at(titleArray, i), at(descriptionArray, i), at(typeArray, i));
            }
            return this;
        }

        /**
         * Appends the entries to copies of the seeded lists; a podcast entry is fetched (RSS) and
         * each episode with an enclosure becomes a remote track. A feed that cannot be read makes
         * build() return null. Runs on a worker thread; cancel() stops it between entries.
         */
        public PlaylistExpander expand(String[] fileArray, String[] titleArray, String[] descriptionArray, String[] typeArray) {
            started = true;
            running = true;
            try {
                copyLists();
                // The loop stops on a cancel or at the first feed that fails; later entries are
                // skipped, and build() then returns null anyway.
                for (int i = 0; i < fileArray.length && !cancelled && !failed; i++) {
                    if (isPodcast(at(typeArray, i))) {
                        try {
                            fetchFeed(at(fileArray, i));
                        } catch (IOException | XmlPullParserException e) {
                            // The exception is only logged; the failure is reported through
                            // failed, which build() checks.
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        add(at(fileArray, i), at(titleArray, i), at(descriptionArray, i), at(typeArray, i));
                    }
                }
            } finally {
                // running drops even when an unchecked exception leaves the loop, so isRunning
                // never stays true after expand ends.
                running = false;
            }
            return this;
        }

        private void fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding leaves it to the parser to detect the encoding from the XML
                    // itself.
                    parser.setInput(in, null);
                    boolean inItem = false;
                    String itemTitle = "";
                    String itemDescription = "";
                    String enclosureUrl = null;
                    // cancelled is also checked here, so a cancel stops parsing mid-feed while the
                    // episodes already added stay in the lists.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(name)) {
                                inItem = true;
                                // Each item start clears the previous item's title, description
                                // and enclosure, so values never carry over from one episode to
                                // the next.
                                itemTitle = "";
                                itemDescription = "";
                                enclosureUrl = null;
                            } else if (inItem && "title".equals(name)) {
                                // nextText moves the parser to the element's end tag, so the
                                // loop's next() continues after the whole element.
                                itemTitle = parser.nextText().trim();
                            } else if (inItem && "description".equals(name)) {
                                itemDescription = parser.nextText().trim();
                            } else if (inItem && "enclosure".equals(name)) {
                                // A later enclosure in the same item replaces an earlier one, so
                                // only the last url is kept.
                                enclosureUrl = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                            inItem = false;
                            if (!TextUtils.isEmpty(enclosureUrl)) {
                                // Episodes are added in feed order with type "remote"; an item
                                // without an enclosure url is dropped.
                                add(enclosureUrl.trim(), itemTitle, itemDescription, "remote");
                            }
                        }
                    }
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Works on copies, so the lists of a playlist this expander was seeded with stay as they are. */
        private void copyLists() {
            files = new ArrayList<>(files);
            titles = new ArrayList<>(titles);
            descriptions = new ArrayList<>(descriptions);
            trackTypes = new ArrayList<>(trackTypes);
        }

        private void add(String file, String trackTitle, String description, String type) {
            files.add(file);
            titles.add(trackTitle);
            descriptions.add(description);
            trackTypes.add(type);
        }

        /** null when a feed could not be read. */
        public Playlist build() {
            if (failed) return null;
            // Built from the current lists and modes; a SHUFFLE mode shuffles the new playlist at
            // once through setModes.
            Playlist playlist = new Playlist(id, title, files, titles, descriptions, trackTypes);
            playlist.setModes(repeatMode, shuffleMode, updateMode, ownerClassName);
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isWaiting() {
            // True only before expand has started and while not cancelled; addTracks alone does
            // not change it.
            return !started && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads or writes a playlist as a JSON file in the app's files directory. The managers set
     * mode to CANCELLED from the main thread while the worker thread runs load or save.
     */
    public static class PlaylistLoader {
        public enum LoaderMode { WAITING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by begin and end.
         */
        public volatile LoaderMode mode = LoaderMode.WAITING;
        /** When the playlist was saved (ms), read back by load. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a load that succeeds; buildPlaylist works from it, and a failed load leaves
         * an earlier result in place.
         */
        private JSONObject loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Does nothing once cancelled. A missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            // Once cancelled, load returns quietly, while save throws, so a caller of save always
            // learns that nothing was written.
            if (!begin(LoaderMode.LOADING)) return;
            try {
                // openFileInput throws FileNotFoundException for a missing file, and the
                // IOException catch below marks the loader FAILED.
                InputStream in = context.openFileInput(filename);
                String text;
                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(text);
                // getLong throws JSONException when timestamp is missing, so a file without one
                // fails as a whole.
                timestamp = json.getLong("timestamp");
                loaded = json;
                end(LoaderMode.DONE);
            } catch (JSONException e) {
                end(LoaderMode.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                end(LoaderMode.FAILED);
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Cancellation is checked once here; a cancel arriving later does not stop the write,
            // it only keeps end() from overwriting CANCELLED.
            if (!begin(LoaderMode.SAVING)) throw new IOException("Saving " + filename + " cancelled");
            try {
                // One time value goes both into the file and into timestamp, so the two always
                // agree.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                // save needs the PlaylistLoader(Playlist) constructor; with the no-argument one,
                // playlist is null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("audioFolder", playlist.audioFolder);
                // Enums are stored by name, which buildPlaylist turns back into values with parse.
                json.put("repeatMode", String.valueOf(playlist.repeatMode));
                json.put("shuffleMode", String.valueOf(playlist.shuffleMode));
                json.put("updateMode", String.valueOf(playlist.updateMode));
                // JSONObject.put with a null value removes the key, so a null title or owner is
                // simply absent from the file and buildPlaylist falls back to its defaults.
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("files", new JSONArray(playlist.files));
                json.put("titles", new JSONArray(playlist.titles));
                json.put("descriptions", new JSONArray(playlist.descriptions));
                json.put("trackTypes", new JSONArray(playlist.trackTypes));
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // The whole document is written in one call as UTF-8, matching how readAll
                    // decodes it.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                end(LoaderMode.DONE);
            } catch (JSONException e) {
                end(LoaderMode.FAILED);
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                end(LoaderMode.FAILED);
                throw e;
            }
        }

        /** The playlist that load() read, or null when nothing was read. */
        public Playlist buildPlaylist(Context context) {
            JSONObject json = loaded;
            if (json == null) return null;
            // optString with a null fallback keeps a missing id or title as null; a playlist
            // without a title then takes the app's label below.
            Playlist result = new Playlist(json.optString("id", null), json.optString("title", null),
                    strings(json, "files"), strings(json, "titles"), strings(json, "descriptions"), strings(json, "trackTypes"));
            if (result.title == null) {
                result.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }
            result.audioFolder = json.optString("audioFolder", "audio");
            // optString without a fallback gives "" for a missing key, which valueOf rejects, so
            // the defaults are OFF, SEQUENTIAL and AUTOMATIC. A stored SHUFFLE reshuffles here,
            // because the play order itself is never saved.
            result.setModes(parse(RepeatMode.class, json.optString("repeatMode"), RepeatMode.OFF),
                    parse(ShuffleMode.class, json.optString("shuffleMode"), ShuffleMode.SEQUENTIAL),
                    parse(UpdateMode.class, json.optString("updateMode"), UpdateMode.AUTOMATIC),
                    json.optString("ownerClassName", null));
            return result;
        }

        public boolean isLoading() {
            return mode == LoaderMode.LOADING;
        }

        public boolean isSaving() {
            return mode == LoaderMode.SAVING;
        }

        public boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        public boolean isFailed() {
            return mode == LoaderMode.FAILED;
        }

        /** Enters a running mode unless already cancelled. */
        private synchronized boolean begin(LoaderMode running) {
            // A loader cancelled before it starts never runs, and its mode stays CANCELLED.
            if (mode == LoaderMode.CANCELLED) return false;
            mode = running;
            return true;
        }

        /** A cancel from outside is kept. */
        private synchronized void end(LoaderMode result) {
            if (mode != LoaderMode.CANCELLED) mode = result;
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
                buffer.write(chunk, 0, n);
            }
            // The bytes are decoded only once all of them are in, so a multibyte character split
            // across two 8192-byte chunks still decodes correctly.
            return buffer.toString("UTF-8");
        }

        private static List<String> strings(JSONObject json, String key) {
            List<String> values = new ArrayList<>();
            // A missing array gives an empty list, and an empty files list yields a playlist with
            // no tracks.
            JSONArray array = json.optJSONArray(key);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.optString(i, ""));
                }
            }
            return values;
        }

        private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
            try {
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for null; both give the fallback.
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException | NullPointerException e) {
                return fallback;
            }
        }
    }
}
