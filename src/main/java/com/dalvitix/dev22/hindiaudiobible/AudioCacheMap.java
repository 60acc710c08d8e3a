/*
 * Keeps one CacheItem per source URI, in insertion order, and places the downloaded copies on
 * disk. Every method that touches an existing map's items holds that map's monitor. getItem falls
 * back to CacheItem.empty() for an unknown URI without storing it, while every setter creates the
 * entry through itemFor. Listener calls and file deletion happen after the lock is released.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's record: a CacheItem for each track URI. The copies are files in one folder
 * (getDirectory()), and an item holds its copy's name in that folder. AudioCacheSaver and
 * AudioCacheLoader write and read a map as a JSON file.
 */
public final class AudioCacheMap {
    /**
     * Told after setPath deletes an older copy; success is the result of File.delete.
     */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * A LinkedHashMap keeps entries in first-insertion order, which is also the order writeTo
     * writes them in.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    CacheListener.StatusCallback statusListener;
    DeleteCallback deleteListener;

    public AudioCacheMap(DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers must already hold the lock; every use is inside a synchronized method or block.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    /** Tells the status listener only when the state really changes. */
    public void setStatus(String fromUri, CacheItem.CacheState state) {
        CacheListener.StatusCallback listener;
        // The listener is read under the lock but called after it is released, so its code runs
        // while the map is unlocked.
        synchronized (this) {
            // The entry is created even when the early return follows.
            CacheItem item = itemFor(fromUri);
            if (item.state == state) {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    public synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).cached;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        itemFor(fromUri).cached = downloaded;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    /** The copy's full path, or "" when the track has none. */
    public synchronized String getPath(String fromUri) {
        String name = getItem(fromUri).fileName;
        // Only the name is stored, so the copy is always looked for in getDirectory() as it is at
        // call time.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * Records the copy at path (a file in getDirectory()). A former copy under another name is
     * deleted, and the track no longer counts as kept until its new copy is downloaded.
     */
    public void setPath(String fromUri, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            // Only the last part of path is kept; for /x/audio_cache/ff_10_song.mp3 the item
            // stores ff_10_song.mp3.
            String name = new File(path).getName();
            // Setting the same name again changes nothing, not even cached.
            if (name.equals(item.fileName)) {
                return;
            }
            // The old path is built before the name is overwritten; the file itself is removed
            // after the lock is left.
            oldPath = item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
            item.fileName = name;
            item.cached = false;
        }
        File oldFile = new File(oldPath);
        // With no old name, or no file at the old path, nothing is deleted and the listener is not
        // told.
        if (oldPath.length() > 0 && oldFile.exists()) {
            boolean success = oldFile.delete();
            DeleteCallback listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(fromUri, oldPath, success);
            }
        }
    }

    /** The folder of the copies, on the app's part of the shared storage. */
    public String getDirectory() {
        // No app context, or a null from getExternalFilesDir when shared storage is unavailable,
        // gives "".
        Context context = AndromoApplication.getAppContext();
        File base = context != null ? context.getExternalFilesDir(null) : null;
        return base != null ? new File(base, "audio_cache").getPath() : "";
    }

    /** A new file in getDirectory() for a download of fromUri, named after it. */
    public String generatePath(String fromUri) {
        // The name joins the URI's hashCode in hex, the current time in base 36 and URLUtil's
        // guessed file name. A hashCode of 255 gives ff, and a negative one gives eight hex digits
        // (-1 gives ffffffff). At 36 ms the time part is 10, so a URI whose guessed name is
        // song.mp3 gets ff_10_song.mp3.
        String name = Integer.toHexString(fromUri.hashCode()) + "_"
                + Long.toString(System.currentTimeMillis(), 36) + "_"
                + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Takes in the other map's tracks that this one lacks, and those the other one keeps a copy
     * of while this one does not.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock first, so the two locks are never held at
        // once.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // If mine is not cached and theirs is, theirs wins; if mine is cached, mine stays.
                // The CacheItem object itself is taken over, so both maps then share it.
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Each entry becomes an object of state, fileName, cached and progress under its URI, written
     * as UTF-8.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("fileName", item.fileName)
                        .put("cached", item.cached)
                        .put("progress", item.progress));
            }
            out.write(json.toString().getBytes(UTF_8));
        } catch (JSONException e) {
            // JSON errors surface as IOException, so callers have one exception type to handle.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Reads the stream to its end before parsing and leaves it open for the caller to close.
     */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // A read returning 0 also ends the loop, as does -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                // An unknown state name makes valueOf throw IllegalArgumentException, turned into
                // IOException below; a missing key or wrong type throws JSONException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.fileName = entry.getString("fileName");
                item.cached = entry.getBoolean("cached");
                item.progress = entry.getInt("progress");
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // One bad entry fails the whole read, and no partial map is returned.
            throw new IOException("Unreadable cache file: " + e.getMessage());
        }
        return map;
    }
}
