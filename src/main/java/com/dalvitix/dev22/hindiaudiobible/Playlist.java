/*
 * Holds a screen's tracks with a cursor and a play order, and moves that cursor for next and
 * previous under the shuffle and repeat modes. In SHUFFLE mode the order comes from shuffleOrder.
 * playOrderIndex and playOrderPosition redraw that order lazily whenever its size stops matching
 * the track list. PlaylistExpander builds a Playlist from a screen's string arrays, fetching any
 * remote M3U list they name. PlaylistLoader saves a Playlist to a JSON file in app storage and
 * reads it back. Both helpers keep volatile pending, running, cancelled and failed flags, so
 * another thread can watch their progress or ask them to stop.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with a cursor. The play order is the list's order, or a shuffled
 * order in SHUFFLE mode; next and previous move along the play order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read by next and previous: OFF stops at either end, ALL_TRACKS wraps both ways, and
     * ONE_TRACK replays a track that ended and wraps only a manual next.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: a user's request, or the end of the track being played. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** How the tracks of a playlist are brought in: all of them when it is built. */
    public enum LoadPolicy { AUTOMATIC }

    /** The track_types value of an entry that names a remote playlist to expand into tracks. */
    static final String TYPE_PLAYLIST = "playlist";
    /**
     * The type given to an entry whose track_types value is missing, and the one itemType falls
     * back to for any unknown type.
     */
    static final String TYPE_ASSET = "asset";
    /**
     * Becomes AudioItem.Type.REMOTE; tracks read from a fetched M3U list get this type too.
     */
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_STREAM = "stream";

    /**
     * matches(Playlist) compares only this field, and PlaylistLoader saves and restores it.
     */
    public String id;
    public String title;
    /** The folder under assets/ that holds the playlist's bundled tracks. */
    public String folder;
    /**
     * url, basePath and fileName are carried through build, save and toPlaylist unchanged; nothing
     * in this class reads them.
     */
    public String url;
    public String basePath;
    public String fileName;
    /**
     * Switching to SHUFFLE needs no setup, because the first move draws an order. An order left
     * from earlier with the same size is reused, though, so call shuffle to get a fresh one.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
    /**
     * Only stored here: Playlist never reads it, and PlaylistLoader does not save it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Kept exactly as passed to the constructor; build and toPlaylist each hand in a list that no
     * one else holds.
     */
    private final List<AudioItem> items;
    /** Play order in SHUFFLE mode: a permutation of the item indexes. */
    private final List<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Whether the screen's track list holds an entry that must be expanded (a remote playlist),
     * so that it goes through the PlaylistManager.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        // Counts only entries that appear in both arrays, so a type with no file entry is never
        // looked at.
        int count = Math.min(types.length, res.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (TYPE_PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares its playlist with the service's. Playlists hold no shared
     * state that needs settling first, so there is nothing to do.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(size()), or a saved index beyond a shorter restored list,
        // leaves no current track rather than an invalid one.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from ever matching.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Compares with isSameAs; the first match wins, and -1 is returned when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri matches the first track that has
     * no uri.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether other is the same playlist: the one with the same id (a rebuilt copy counts). */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null also match.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Whether other is this very object. */
    public boolean matches(Object other) {
        // A caller whose argument is declared as Playlist gets matches(Playlist); only an argument
        // of another declared type lands here and is compared by identity.
        return other == this;
    }

    /** Whether other plays the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Different shuffle modes never compare as equal, even for the same tracks. In SHUFFLE
        // mode, playOrderIndex below may draw a new order for a list whose order is missing or out
        // of date.
        if (other == null || other.size() != size() || other.shuffleMode != shuffleMode) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares position by position along each list's play order, so two shuffled copies
            // of the same tracks in different orders do not match.
            if (!items.get(playOrderIndex(i)).isSameAs(other.items.get(other.playOrderIndex(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order for SHUFFLE mode. The current track comes first, so that the rest of
     * the list plays after it.
     */
    public void shuffle() {
        shuffleOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out here so it can go in front below; with no current
            // track (-1), every index goes in.
            if (i != currentIndex) {
                shuffleOrder.add(i);
            }
        }
        Collections.shuffle(shuffleOrder, new Random());
        if (isValidIndex(currentIndex)) {
            // Example: three tracks with current 1 might give [1, 2, 0]. playOrderPosition(1) is
            // then 0, so next plays the others, and previous stops unless the mode is ALL_TRACKS.
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * Moves the cursor to the next track of the play order. A finished track is played again in
     * ONE_TRACK mode; past the last track the order starts over in ALL_TRACKS mode. Returns false,
     * leaving the cursor where it was, when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            // With no current track, the first track of the play order is chosen whatever the
            // direction; previous does the same.
            currentIndex = playOrderIndex(0);
            return true;
        }
        // Only an end-of-track advance repeats the track in ONE_TRACK; a manual next still moves
        // on.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // The position is in the play order, not the list: in shuffle order [2, 0, 1] with current
        // 0, the position is 1 + 1 = 2, so the next track is index 1.
        int position = playOrderPosition(currentIndex) + 1;
        if (position >= items.size()) {
            // Only OFF stops at the end; both ONE_TRACK and ALL_TRACKS wrap to the first position.
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrderIndex(position);
        return true;
    }

    /**
     * Moves the cursor to the track before it in the play order; from the first track to the last
     * in ALL_TRACKS mode. Returns false, leaving the cursor, when there is none.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = playOrderIndex(0);
            return true;
        }
        int position = playOrderPosition(currentIndex) - 1;
        if (position < 0) {
            // Unlike next, only ALL_TRACKS wraps backwards; OFF and ONE_TRACK stop at the first
            // track.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = playOrderIndex(position);
        return true;
    }

    /**
     * Also draws an order when none exists yet or the track count has changed, putting the current
     * track first as shuffle does.
     */
    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Maps a play-order position to an item index; the position must lie between 0 and size() - 1.
     */
    private int playOrderIndex(int position) {
        return shuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * The inverse of playOrderIndex; in SHUFFLE mode it gives -1 for an index that is not in the
     * order.
     */
    private int playOrderPosition(int index) {
        return shuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Builds a playlist from a screen's four track arrays. Entries of type "playlist" name a
     * remote M3U playlist: it is fetched and each of its entries becomes a remote track.
     */
    public static class PlaylistExpander {
        /**
         * These fields are copied unchanged onto the Playlist in build, with path going into its
         * folder field.
         */
        public String id;
        public String title;
        /** The playlist's folder under assets/. */
        public String path;
        public String url;
        public String basePath;
        public String fileName;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collects tracks across calls to expand; build copies it, so tracks added later never
         * reach a playlist already built.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * pending stays true until expand starts, and running is true while it works. cancelled
         * may be set from another thread and is checked before each entry and each line of a
         * fetched list.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * Ignores the context and leaves id and title null, so the built playlist only matches
         * other playlists whose id is also null.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads the four arrays from resources. The argument order is files, titles, descriptions,
         * types, unlike isExpandable, which takes types before files.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds a track for each entry; a remote playlist is fetched here, off the main thread. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // pending drops on the first call; running is cleared in finally, even when a fetch
            // fails.
            pending = false;
            running = true;
            try {
                // The other arrays may be shorter than files: a missing type counts as asset, and
                // a missing title or description as empty.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = i < types.length ? types[i] : TYPE_ASSET;
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    if (TYPE_PLAYLIST.equals(type)) {
                        // Every track from the remote list takes this entry's description; this
                        // entry's own title is not used.
                        fetchPlaylist(files[i], description);
                    } else {
                        tracks.add(new AudioItem(itemType(type), files[i], title, description));
                    }
                }
            } catch (IOException e) {
                // An IOException from any remote list ends the whole expansion. Tracks already
                // added stay, but build then returns null.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private static AudioItem.Type itemType(String type) {
            if (TYPE_STREAM.equals(type)) {
                return AudioItem.Type.STREAM;
            }
            // Any value other than "stream" and "remote", a misspelt one included, becomes an
            // asset track.
            return TYPE_REMOTE.equals(type) ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
        }

        /** Reads an M3U list: "#EXTINF:seconds,title" lines name the address on the next line. */
        private void fetchPlaylist(String address, String description) throws IOException {
            // A malformed address throws MalformedURLException, an IOException, and so also marks
            // the expansion failed.
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 answer fails the expansion in the same way as a network error.
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String entryTitle = null;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma: "#EXTINF:123,Chapter 1"
                        // gives "Chapter 1".
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative entry is resolved against the list's own address, so
                        // "ch1.mp3" in a list becomes a file in the list's folder; absolute
                        // entries pass through unchanged.
                        String entry = new URL(new URL(address), line).toString();
                        tracks.add(new AudioItem(AudioItem.Type.REMOTE, entry,
                                entryTitle != null ? entryTitle : line, description));
                        // Reset so that a title applies only to the address right after it; an
                        // address with no title line before it is titled with the address itself.
                        entryTitle = null;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A failed or cancelled expansion gives null, even when some tracks were already
            // collected.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(tracks));
            playlist.id = id;
            playlist.title = title;
            playlist.folder = path;
            playlist.url = url;
            playlist.basePath = basePath;
            playlist.fileName = fileName;
            playlist.loadPolicy = loadPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            // Takes effect at the next entry or the next line checked; a fetch already waiting on
            // its connection is not interrupted.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Reads and writes a playlist as JSON in a file under the app's files. */
    public static class PlaylistLoader {
        /**
         * A single value; a null cancelPolicy lets a load run to the end.
         */
        public enum CancelPolicy { CANCEL }

        /** Set to CANCEL to stop a load that has not finished. */
        public volatile CancelPolicy cancelPolicy;
        /** When the loaded file was last written, in milliseconds. */
        public long timestamp;

        /**
         * Only save reads it, so a loader made with the no-argument constructor suits load and
         * toPlaylist.
         */
        private final Playlist playlist;
        /**
         * The parsed file set by load; toPlaylist reads it, so a successful load must come first.
         */
        private JSONObject json;
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                // getFileStreamPath gives the path in the app's private files directory, the same
                // place that openFileInput reads and that save writes.
                File file = context.getFileStreamPath(filename);
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                // Set before the file is read, so it is kept even when parsing fails later.
                timestamp = file.lastModified();
                StringBuilder text = new StringBuilder();
                InputStream in = context.openFileInput(filename);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    char[] buffer = new char[4096];
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        // Checked once per 4096-character chunk. A cancelled load returns
                        // normally, with json unset and no exception thrown, so a caller can only
                        // tell it apart through isCancelled.
                        if (cancelPolicy == CancelPolicy.CANCEL) {
                            cancelled = true;
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(text.toString());
            } catch (JSONException e) {
                failed = true;
                // Wrapped so that callers handle a single exception type; an exception thrown
                // inside a catch clause does not pass through the IOException clause below.
                throw new IOException("unreadable playlist " + filename, e);
            } catch (IOException e) {
                // Also catches FileNotFoundException, so a missing file marks the loader failed as
                // well.
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        /** The playlist read by load. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // Required keys are items, each item's type and uri, shuffleMode and repeatMode.
                // Missing titles and descriptions become "", and the other missing fields become
                // null.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // valueOf throws IllegalArgumentException for an unknown type name; it is
                    // caught below together with JSON errors.
                    AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")),
                            o.getString("uri"), o.optString("title"), o.optString("description"));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.url = json.optString("url", null);
                p.basePath = json.optString("basePath", null);
                p.fileName = json.optString("fileName", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // setCurrentIndex drops a saved index that no longer fits the restored items.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("unreadable playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, replacing the file whole. */
        public void save(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("url", playlist.url);
                o.put("basePath", playlist.basePath);
                o.put("fileName", playlist.fileName);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                // Stores the raw index, -1 included; toPlaylist checks it against the items when
                // reading it back.
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // put with a null value leaves the key out, so null fields are absent from the
                    // file: title and description come back as "", and artist, album and year as
                    // null.
                    array.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                }
                o.put("items", array);
                // The JSON is written to a .tmp file and then renamed over the target, so a failed
                // write leaves the previous file in place.
                File tmp = new File(context.getFilesDir(), filename + ".tmp");
                Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
                try {
                    out.write(o.toString());
                } finally {
                    out.close();
                }
                // renameTo reports failure by returning false rather than throwing, so it is
                // turned into an IOException here.
                if (!tmp.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("could not write " + filename);
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
