/*
 * Keeps per-URI cache bookkeeping (state, saved mark, download position, file path) behind the
 * object's monitor and stores it as one tab-separated UTF-8 line per URI. Setters go through
 * item(), which adds an entry on first use; getters return defaults or copies and add nothing.
 * Listeners and file deletion run outside the lock.
 */
package com.pelverel.greendaylagu;

import android.net.Uri;

import com.pelverel.greendaylagu.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a thread-safe map from a source URI to its {@link CacheItem}. Every status
 * change goes to {@link #statusListener}; a cached file the map deletes itself (an entry's old
 * file, replaced in a merge) goes to {@link #deleteListener}.
 */
public class AudioCacheMap {

    /** A shared empty map that nobody writes into. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDeleted(String fromUri, String filePath, boolean success);
    }

    /**
     * Volatile so they can be set without the lock; each is read once into a local before it is
     * called.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Guarded by this. Insertion order is kept, so writeTo and readFrom preserve the order in
     * which URIs were first tracked.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** True when the entry is marked saved and has a file path. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An entry marked saved with an empty filename still answers false.
        return item != null && item.saved && item.filename != null && item.filename.length() > 0;
    }

    /** The entry's full file path, or "" when it has none. */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.filename != null ? item.filename : "";
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).filename = path;
    }

    /** The download folder, among the app's files on external storage. */
    public String getFolder() {
        return new File(AndromoApplication.getAppContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    /** A stable path in the download folder: the URI's hash, then its last segment made safe. */
    public String buildPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString treats the hash as unsigned, so it never has a minus sign. Example: a last
        // segment of song (live).mp3 becomes song__live_.mp3, placed after the hex hash and an
        // underscore; with no path segment the name is audio.
        return new File(getFolder(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    public void setStatus(String uri, CacheState status) {
        synchronized (this) {
            item(uri).state = status;
        }

        // The listener runs after the lock is released, and on every call, even when the state did
        // not change.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    public synchronized void markSaved(String uri, boolean saved) {
        item(uri).saved = saved;
    }

    public synchronized void setProgress(String uri, int position) {
        item(uri).progress = position;
    }

    /** A copy of the entry, or an empty item for an untracked URI. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /**
     * Copies the other (live) map into this one. Its state and position win; its file and saved
     * mark win only where it has a file, so statuses set while this map loaded keep the saved
     * entries. A saved file that the other map's entry replaces is deleted.
     */
    public void merge(AudioCacheMap other) {
        // Taken before this map's lock, so the other map's lock is never held at the same time.
        Map<String, CacheItem> live = other.snapshot();
        // Deletions wait until the lock is released, so file I/O and the listener run outside it.
        List<String[]> replaced = new ArrayList<>();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : live.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());

                if (mine == null) {
                    items.put(entry.getKey(), theirs);
                    continue;
                }

                // Example: mine saved at /a.mp3 and theirs at /b.mp3 leaves mine at /b.mp3 with
                // theirs' saved mark and queues /a.mp3 for deletion; if theirs has no file, mine
                // keeps /a.mp3 and its mark. An unsaved old path is overwritten without being
                // deleted.
                if (theirs.filename != null && theirs.filename.length() > 0) {
                    if (mine.saved && mine.filename != null && !mine.filename.equals(theirs.filename)) {
                        replaced.add(new String[] {entry.getKey(), mine.filename});
                    }
                    mine.filename = theirs.filename;
                    mine.saved = theirs.saved;
                }
                // State and position come from theirs even when it has no file; entries found only
                // in this map are left as they are.
                mine.state = theirs.state;
                mine.progress = theirs.progress;
            }
        }

        for (String[] old : replaced) {
            File file = new File(old[1]);
            if (file.exists()) {
                boolean success = file.delete();

                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(old[0], old[1], success);
                }
            }
        }
    }

    /** Writes one line per entry: state, saved, position, URI and file, split by tabs. */
    void writeTo(OutputStream out) throws IOException {
        // Flushed but not closed, so the caller still owns and closes out.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
            CacheItem item = entry.getValue();
            // Example line: DOWNLOADED, true, 0, the URI and the path, joined by tabs. The URI
            // must hold no tab and neither field a newline, or readFrom cannot split the line back
            // the same way.
            writer.write(item.state.name() + "\t" + item.saved + "\t" + item.progress + "\t" + entry.getKey()
                    + "\t" + (item.filename != null ? item.filename : "") + "\n");
        }
        writer.flush();
    }

    /** Reads a new map from what {@link #writeTo} wrote. */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // Limit 5 keeps any tab in the path inside the last field. A short line, an unknown
            // state or a non-numeric position throws an unchecked exception; an empty line, for
            // one, splits into a single field.
            String[] fields = line.split("\t", 5);
            // A URI listed twice reuses one entry, so its last line wins.
            CacheItem item = map.item(fields[3]);
            item.state = CacheState.valueOf(fields[0]);
            item.saved = Boolean.parseBoolean(fields[1]);
            item.progress = Integer.parseInt(fields[2]);
            item.filename = fields[4];
        }
        return map;
    }

    /**
     * Copies every item under the lock, so callers can use the result after release while setters
     * keep changing the live items.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    // Callers hold the lock or, as readFrom does, have the map to themselves.
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.saved = item.saved;
        copy.filename = item.filename;
        copy.progress = item.progress;
        return copy;
    }
}
