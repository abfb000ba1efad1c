/*
 * Keeps per-URI cache state in an insertion-ordered map guarded by this object's lock. Every
 * setter goes through item(), which is the only way entries are added. Any setter on a new URI can
 * therefore evict the eldest entry, and that eviction deletes its file through FileDeleteTask and
 * reports to deleteListener. setStatus also notifies statusListener. Both listeners are package
 * fields that callers assign directly. load and save round-trip the same five fields through an
 * AtomicFile, in map order.
 */
package com.caldarel;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each cached URI to its {@link CacheItem}, oldest first. Past its capacity the map drops its
 * eldest item and deletes that item's file. Setters create an item that is missing. The map is
 * stored as a JSON array in a private file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean successfullyDeleted);
    }

    /**
     * Holds nothing: with no capacity, every item put in is dropped again.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told on every setStatus call. It is volatile, so a listener set from another thread is seen
     * without taking the lock.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    /**
     * Told once for each file deleted by eviction. When it is null, deletions go unreported.
     */
    volatile DeleteListener deleteListener;
    /**
     * Upper bound on the number of items, checked after each insertion.
     */
    private final int capacity;
    /**
     * Insertion-ordered, so the eldest entry is the URI added first. Setting an existing URI again
     * does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: with capacity 3, the fourth new URI makes size 4, and the first URI is
            // evicted.
            if (size() <= capacity) {
                return false;
            }
            // Only items marked available have a file to delete; the others just leave the map.
            if (eldest.getValue().available) {
                deleteFile(eldest.getKey(), eldest.getValue().path);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Deletion runs on the AsyncTask executor, and the listener hears the outcome in
     * onPostExecute.
     */
    private void deleteFile(final String fromUri, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteFinished(boolean success) {
                // Read into a local once, so a concurrent reset to null can't fall between the
                // check and the call.
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(fromUri, path, success);
            }
        }).execute(path);
    }

    /**
     * Because this is the only insertion path, capacity zero evicts the new item at once. The item
     * is still returned and updated, but it is no longer held.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The listener is called while the map's lock is held.
     */
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    public synchronized void setStatusAt(String uri, int position, CacheItem.Status status) {
        // Position is set before the status, so the listener already sees the new position. The
        // lock is reentrant, so the nested setStatus call does not block.
        item(uri).position = position;
        setStatus(uri, status);
    }

    public synchronized void setPosition(String uri, int position) {
        item(uri).position = position;
    }

    public synchronized void setAvailable(String uri, boolean available) {
        item(uri).available = available;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True only for a URI that is present and marked available; a known but unavailable URI gives
     * false.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.available;
    }

    /**
     * An empty item for a URI that is not in the map.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Gives an empty string for an unknown URI, through the empty item.
     */
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * The folder of the item's file, or "" when it has none.
     */
    public String getDirectory(String uri) {
        // Example: "/cache/audio/song.mp3" gives "/cache/audio". A bare file name, or the empty
        // path of an unknown URI, has no parent.
        String directory = new File(getPath(uri)).getParent();
        return directory != null ? directory : "";
    }

    /**
     * The folder "audio" in the app's cache folder, which Android gives as java.io.tmpdir.
     */
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A file in the cache folder named after the URI's last path segment.
     */
    public String createPath(String uri) {
        return new File(getCachePath(), Uri.parse(uri).getLastPathSegment()).getPath();
    }

    /**
     * The other map's items come in, replacing this map's items for the same URIs.
     */
    public synchronized void merge(AudioCacheMap other) {
        // This map's lock is taken first, then the other's, so the other's items can't change
        // while they are copied. The CacheItem objects are shared between the maps, not copied.
        synchronized (other) {
            // URIs already present keep their place here. New ones are appended, and each can
            // evict the eldest entry.
            items.putAll(other.items);
        }
    }

    /**
     * Reads a map written by {@link #save}.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     * @throws IOException when it can't be read or holds no map
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // readFully throws FileNotFoundException for a missing file, which passes out unwrapped.
        byte[] data = new AtomicFile(context.getFileStreamPath(fileName)).readFully();
        // A loaded map has the default capacity and no listeners. A file holding more entries than
        // that capacity keeps only its last ones.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // A URI that appears twice in the file reuses the same item, so its later entry
                // wins.
                CacheItem item = map.item(json.getString("uri"));
                item.path = json.getString("path");
                // The status is stored by constant name, matching name() in save.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.available = json.getBoolean("available");
                item.position = json.getInt("position");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // An unknown status name and a missing or mistyped field both end here as an
            // IOException.
            throw new IOException("Not an audio cache map: " + fileName, e);
        }
        return map;
    }

    /**
     * Synchronized so the items can't change while they are written. Entries are written in map
     * order, so load restores the eldest first.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("status", item.status.name()).put("available", item.available)
                        .put("position", item.position));
            }
            out.write(array.toString().getBytes("UTF-8"));
            // AtomicFile replaces the old file only on finishWrite. On failure, failWrite discards
            // the new data and the earlier contents stay.
            file.finishWrite(out);
        } catch (IOException | JSONException e) {
            file.failWrite(out);
            throw new IOException("Unable to save " + fileName, e);
        }
    }
}
