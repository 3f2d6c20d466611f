/*
 * An access-ordered LinkedHashMap holds the items, so each get or put moves an item to the newest
 * end and removeEldestEntry drops the oldest once the size passes maxSize, deleting its file
 * through evict. Readers go through getItem, which never creates entries; setters go through
 * entry, which does. All item access is synchronized on the map object; listeners come from
 * volatile fields, and eviction calls its listener inside the put that caused it. save and load
 * move the items to and from a JSON array in an app-private file.
 */
package com.za2;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one playlist file, keyed by URI and bounded in number: past the bound the
 * least recently used item goes, and its downloaded file is deleted. Saved to and loaded from an
 * app file as JSON.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        /**
         * An evicted item's file at path was deleted, or could not be.
         */
        void onItemRemoved(String key, String path, boolean wasDeleted);
    }

    /**
     * One shared map, sized by AudioCacheService.getMaxCacheSize when this class loads.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public volatile EvictionListener evictionListener;
    public volatile AudioCacheApi.StatusChangeListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getMaxCacheSize(), null);
    }

    public AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
        // 16 and 0.75 are the usual HashMap capacity and load factor; true orders entries by
        // access, which makes the eldest the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With maxSize 2, putting a, b, c in turn evicts a, unless a was read since, in
                // which case b goes.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // Items that never got a file name are dropped without a listener call.
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            // A file that is already gone counts as deleted; only a failed delete of a file that
            // still exists reports false.
            boolean deleted = file.delete() || !file.exists();
            EvictionListener listener = evictionListener;
            if (listener != null) {
                listener.onItemRemoved(key, file.getPath(), deleted);
            }
        }
    }

    /**
     * The get also marks the key as recently used; a new item's put may evict the eldest.
     */
    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key) {
        // containsKey is not an access, so this check leaves the eviction order as it is.
        return key != null && items.containsKey(key);
    }

    /**
     * The item for the key, or an empty one that is not stored.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null ? items.get(key) : null);
        // A found item is marked as most recently used by the get above.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        // Set in two locked steps, so a reader may see the new progress with the old status in
        // between.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * A change of status is reported to the status listener, outside the lock.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusChangeListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Whether the item's downloaded file stands in for its URI.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).synced;
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            entry(key).synced = downloaded;
        }
    }

    public String getDirectory() {
        return NetworkUtils.getAudioFolder().getPath();
    }

    /**
     * Path of the item's file in the cache folder, "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            // Only the file name is kept, so getFilePath always rebuilds the path under the
            // current cache folder.
            entry(key).fileName = AudioCacheService.getFileName(path);
        }
    }

    /**
     * A path in the cache folder for the URI's file: the URI's last segment after a hash of the
     * whole URI, so equal names from different places do not collide.
     */
    public String createFilePath(String key) {
        // Query and fragment are cut first; characters other than letters, digits, dot, underscore
        // and hyphen then become "_", so a name "ep 1.mp3" ends up as the hash in hex, "_" and
        // "ep_1.mp3".
        String name = AudioCacheService.getFileName(key.replaceAll("[?#].*$", ""));
        String fileName = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Where the file is written while it downloads.
     */
    public String getTempPath(String key) {
        String path = getFilePath(key);
        // Empty until setFilePath has given the item a file.
        return path.length() > 0 ? path + ".part" : "";
    }

    /**
     * Adds the other map's items that this map lacks; for the items both hold, a download that
     * only the other knows of is taken over.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map is copied under its own lock and merged under this one, so the two
            // locks are never held together.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    // Both maps now hold the same CacheItem object, so changes through either show
                    // in both; this put may also evict this map's eldest item.
                    items.put(entry.getKey(), entry.getValue());
                } else if (!mine.synced && entry.getValue().synced) {
                    mine.synced = true;
                    mine.fileName = entry.getValue().fileName;
                    mine.status = entry.getValue().status;
                }
            }
        }
    }

    /**
     * Writes the items to the app file of that name; a cancel leaves the file as it was.
     */
    public void save(Context context, String name, CancelToken cancelToken) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Entries are written eldest first, so a later load rebuilds the same eviction order.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (cancelToken.isCancelled()) {
                        return;
                    }
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("key", entry.getKey());
                    json.put("status", item.status.name());
                    json.put("progress", item.progress);
                    json.put("synced", item.synced);
                    json.put("fileName", item.fileName);
                    array.put(json);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is opened only after the JSON is complete, outside the lock; MODE_PRIVATE
        // replaces any earlier contents.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the items of the app file of that name; throws FileNotFoundException when there is no
     * such file. A cancel stops before the items are added.
     */
    public void load(Context context, String name, CancelToken cancelToken) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (cancelToken.isCancelled()) {
                    return;
                }
                bytes.write(buffer, 0, n);
            }
        }
        try {
            // Parsed into a separate map outside the lock, so a bad entry leaves the items
            // unchanged and readers are not held up.
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, reported
                // like a JSON error.
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                item.synced = json.getBoolean("synced");
                item.fileName = json.getString("fileName");
                loaded.put(json.getString("key"), item);
            }
            if (cancelToken.isCancelled()) {
                return;
            }
            synchronized (this) {
                // Loaded items replace ones with the same key, and more than maxSize items evict
                // the eldest and delete their files.
                items.putAll(loaded);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache map: " + name, e);
        }
    }
}
