package com.obrerix.dubapps;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records, by URI. It holds at most maxSize records: past that the oldest goes, with
 * its downloaded file. All access is synchronised, since the screens' sync tasks and the saver
 * read it from other threads. Saved to and read from a JSON file by the cache's services.
 */
public class AudioCacheMap {

    /** Told when the map has deleted a downloaded file itself. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** The record of the key, made when it has none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            items.put(key, item = new CacheItem());
            evictOldest();
        }
        return item;
    }

    private void evictOldest() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxSize && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(getFilePath(entry.getValue().filePath));
            if (entry.getValue().flagged && file.exists() && deleteListener != null)
                deleteListener.onDeleted(entry.getKey(), file.getPath(), file.delete());
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Whether a complete download of the key is recorded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    /** A copy of the key's record; an empty one when the key is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item == null ? -1 : item.progress;
    }

    /** Sets the saved position; a new one counts as a change, so that it is saved. */
    public void setProgress(String key, int value) {
        CacheItem.CacheState status;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.progress == value)
                return;
            item.progress = value;
            status = item.state;
        }
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public void updateProgress(String key, int value, CacheItem.CacheState status) {
        setProgress(key, value);
        setStatus(key, status);
    }

    public synchronized void setFlagged(String key, boolean value) {
        item(key).flagged = value;
    }

    public synchronized void setPath(String key, String path) {
        item(key).filePath = path;
    }

    /** The download folder. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "com.obrerix.dubapps").getPath();
    }

    /**
     * The full path of a key's download; also takes a stored path, which it returns as it is, or
     * a stored file name, which it resolves in the download folder.
     */
    public synchronized String getFilePath(String keyOrPath) {
        CacheItem item = items.get(keyOrPath);
        if (item != null)
            return item.filePath;
        if (keyOrPath == null || keyOrPath.isEmpty() || keyOrPath.contains("://"))
            return "";
        return keyOrPath.startsWith(File.separator) ? keyOrPath : new File(getDirectory(), keyOrPath).getPath();
    }

    /** Where a download of the key is written until it is complete. */
    public String getTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    /** A new download path for the key: its file name, made unique by the key's hash. */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /** Copies in the other map's records of the keys this one lacks. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet())
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            evictOldest();
        }
    }

    /** Writes the records to the file. */
    public void write(File file) throws IOException {
        JSONArray records = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    records.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                            .put("path", item.filePath).put("flagged", item.flagged).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(records.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map written by write(); FileNotFoundException when there is no file. */
    public static AudioCacheMap read(File file, int maxSize) throws IOException {
        if (!file.isFile())
            throw new FileNotFoundException(file.getPath());
        byte[] bytes = Files.readAllBytes(file.toPath());
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try {
            JSONArray records = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                CacheItem item = map.item(record.getString("key"));
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.filePath = record.getString("path");
                item.flagged = record.getBoolean("flagged");
                item.progress = record.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
        return map;
    }
}
