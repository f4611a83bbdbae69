/*
 * Tracks download bookkeeping per track URI for one cache file and moves it to and from disk.
 * Every setter creates a CacheItem on first use, so any write makes the key loaded, while the
 * getters answer defaults (NONE, false, "") for unknown keys. createPath picks the file a download
 * should go to, merge folds a freshly read map into a live one, and saveTo and loadFrom carry the
 * whole index through app-private storage.
 */
package com.galbenia.app884013;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index of one cache file: track URI (the key) to CacheItem. Every access is
 * synchronized, so the saver can write the map on its worker thread while the service changes it.
 * The listeners are called outside the lock. The map is stored as JSON by write and read back by
 * read.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** A shared empty map; AudioCacheService never gives it listeners. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Insertion-ordered: write emits keys in the order they were first added, and replacing a
     * value with put keeps the key's old position.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The caller holds the lock and has already rejected a null key; a new key gets an empty
     * CacheItem stored right away.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes in the other map's items: an item of other replaces this map's item, except that a
     * kept file of this map survives an item of other that never got a file (only its state and
     * position are taken then).
     */
    public void merge(AudioCacheMap other) {
        // Null, or the map itself, leaves everything unchanged.
        if (other == null || other == this) return;
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, which is released before this one is taken,
        // so the two locks are never held together and two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem theirs = e.getValue();
                // Example: here K is cached with fileName /d/a.mp3, and other has K uncached with
                // fileName "" and state READY, so K keeps its file and flag and takes READY and
                // other's progress. Every other case stores other's CacheItem object itself,
                // shared by both maps from then on.
                if (mine != null && mine.cached && !theirs.cached
                        && (theirs.fileName == null || theirs.fileName.length() == 0)) {
                    mine.state = theirs.state;
                    mine.progress = theirs.progress;
                } else
                    items.put(e.getKey(), theirs);
            }
        }
    }

    /**
     * A null key changes nothing and notifies no one. The listener runs on the caller's thread
     * after the lock is released, so other threads are not held up while it runs.
     */
    public void setStatus(String key, CacheItem.CacheItemState status) {
        if (key == null) return;
        synchronized (this) {
            obtain(key).state = status;
        }
        // Read once into a local, so a concurrent reset to null cannot slip in between the check
        // and the call.
        AudioCacheControl.StatusListener l = statusListener;
        if (l != null)
            l.onStatusChanged(key, status);
    }

    /** NONE for a key with no item. */
    public synchronized CacheItem.CacheItemState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public synchronized void setFlag(String key, boolean cached) {
        if (key != null) obtain(key).cached = cached;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null) obtain(key).progress = progress;
    }

    public synchronized boolean isLoaded(String key) { return key != null && items.containsKey(key); }

    /** "" for a key with no item or no path. */
    /** The path of a key's file; a cached file's own path, which screens pass, gives itself. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // Runs only for a key with no item. It is a linear scan, and a null key matches
            // nothing and ends in "".
            for (CacheItem each : items.values()) {
                if (key != null && key.equals(each.fileName)) return key;
            }
        }
        return (item != null && item.fileName != null) ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        // A null path is stored as "", which never equals a generated absolute path in
        // isUsedByOther.
        if (key != null) obtain(key).fileName = (path != null) ? path : "";
    }

    /** The item itself, or an empty item (not added to the map) for a key with none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The download directory: "audio_cache" in the app's external files directory, or in its
     * internal files directory when there is no external storage.
     */
    public String getDirectory() {
        Context context = NetworkUtils.appContext;
        // Empty until NetworkUtils.appContext is set. The directory is only named here, never
        // created.
        if (context == null) return "";
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory named after the URI's last path segment, prefixed with a hash of the
     * key so that two URIs ending in the same name get different files. The same key always gets
     * the same path unless another key already uses it.
     */
    public synchronized String createPath(String key) {
        String segment = null;
        try {
            segment = Uri.parse(key).getLastPathSegment();
        } catch (RuntimeException e) {
            // the key is not a parsable URI: fall back to a generic name
        }
        if (segment == null || segment.length() == 0) segment = "audio";
        // Example: "my song (1).mp3" becomes "my_song__1_.mp3".
        segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // The last 100 characters are kept, so a long name still ends with its extension.
        if (segment.length() > 100) segment = segment.substring(segment.length() - 100);
        // A negative hashCode becomes the eight hex digits of its two's complement; for example,
        // -1 gives "ffffffff".
        String base = Integer.toHexString(key.hashCode()) + "_" + segment;
        String path = new File(getDirectory(), base).getAbsolutePath();
        // Prefixes 1_, 2_ and so on are tried until no other key holds the path. A path already
        // stored for this same key is reused, so repeated calls agree. Example: if key A already
        // owns the name computed for B, B gets "1_" plus that name.
        for (int n = 1; isUsedByOther(key, path); n++)
            path = new File(getDirectory(), n + "_" + base).getAbsolutePath();
        return path;
    }

    private boolean isUsedByOther(String key, String path) {
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            if (!e.getKey().equals(key) && path.equals(e.getValue().fileName)) return true;
        return false;
    }

    /**
     * Saves the map to the app-private file fileName (Context.getFileStreamPath). The data goes
     * to a temporary file first, renamed over fileName when complete.
     */
    public void saveTo(Context context, String fileName) throws IOException {
        // getFileStreamPath resolves the name in the app's files directory, where openFileInput in
        // loadFrom reads it back.
        File dst = context.getFileStreamPath(fileName);
        // Created beside dst so the rename stays within one directory. createTempFile needs a
        // prefix of at least three characters and throws IllegalArgumentException for a shorter
        // fileName.
        File tmp = File.createTempFile(fileName, ".tmp", dst.getParentFile());
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                write(out);
            } finally {
                out.close();
            }
            if (!tmp.renameTo(dst))
                throw new IOException("Unable to rename " + tmp + " to " + dst);
        } finally {
            // After a successful rename tmp no longer exists, so this only removes a leftover from
            // a failed write or rename.
            tmp.delete();
        }
    }

    /** Reads the app-private file fileName; FileNotFoundException when there is none. */
    public static AudioCacheMap loadFrom(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    /** Writes the map as JSON: {"items":{key:{"state":..,"cached":..,"fileName":..,"progress":..}}}. */
    private void write(OutputStream out) throws IOException {
        JSONObject root = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            // Only the walk over items holds the lock; encoding and writing the bytes happen after
            // it is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    JSONObject o = new JSONObject();
                    o.put("state", item.state.name());
                    o.put("cached", item.cached);
                    // JSONObject.put with a null value stores nothing, and read then turns the
                    // missing field into "".
                    o.put("fileName", item.fileName);
                    o.put("progress", item.progress);
                    json.put(e.getKey(), o);
                }
            }
            root.put("version", 1);
            root.put("items", json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(root.toString().getBytes(UTF8));
        out.flush();
    }

    /**
     * Reads a map written by write; throws IOException for anything else. The map has no
     * listeners.
     */
    private static AudioCacheMap read(InputStream in) throws IOException {
        // The whole stream is buffered before decoding, so a multi-byte character split across two
        // reads still decodes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1)
            buffer.write(chunk, 0, n);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // Input that is not JSON, or that lacks an "items" object, throws JSONException and so
            // IOException.
            JSONObject json = new JSONObject(new String(buffer.toByteArray(), UTF8)).getJSONObject("items");
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                try {
                    // A missing or unknown state name falls back to NONE instead of failing the
                    // whole read.
                    item.state = CacheItem.CacheItemState.valueOf(o.optString("state", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheItemState.NONE;
                }
                item.cached = o.optBoolean("cached", false);
                item.fileName = o.optString("fileName", "");
                item.progress = o.optInt("progress", 0);
                // No download survives in the index: a stored QUEUED or DOWNLOADING never ended.
                if (item.state == CacheItem.CacheItemState.QUEUED || item.state == CacheItem.CacheItemState.DOWNLOADING)
                    item.state = item.cached ? CacheItem.CacheItemState.DOWNLOADED : CacheItem.CacheItemState.READY;
                map.items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException("Invalid cache index", e);
        }
        return map;
    }
}
