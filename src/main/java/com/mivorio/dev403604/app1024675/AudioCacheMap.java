/*
 * Keeps the audio cache's items keyed by source URI, in insertion order. A put past capacity
 * evicts the eldest item and deletes its file, telling the MapListener. read and write store one
 * tab-separated line per item: key, path, size, cached, status. Accessors lock the map, the
 * setters create a blank item for an unknown key, and setStatus notifies the CacheStatusListener
 * only on a real change.
 */
package com.mivorio.dev403604.app1024675;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by source URI. Beyond its capacity the eldest item is dropped and its
 * file deleted. Saved as one line per item in a file of the app's files folder.
 */
public class AudioCacheMap
{
    interface MapListener
    {
        /** wasInCache is false when the file could not be deleted. */
        void onFileDeleted(String key, String path, boolean wasInCache);
    }

    /**
     * With capacity 0, any put is evicted at once, since size 1 exceeds 0, so EMPTY stays empty;
     * its blank items have no path, so no file is touched.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read at eviction time, so a listener set later still takes effect.
     */
    MapListener mapListener;
    CacheStatusListener statusListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, MapListener listener)
    {
        mapListener = listener;
        // Insertion order makes the eldest entry the first key added; updating an existing key
        // does not move it.
        items = new LinkedHashMap<String, CacheItem>()
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after each put. For example, with capacity 2 and keys a, b, c, adding c
                // makes the size 3, so a is dropped.
                if (size() <= capacity)
                {
                    return false;
                }
                String path = eldest.getValue().path;
                // Items with an empty path own no file.
                if (path.length() > 0)
                {
                    File file = new File(path);
                    // A file that is already gone counts as deleted.
                    boolean deleted = !file.exists() || file.delete();
                    if (mapListener != null)
                    {
                        mapListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** Reads a map saved under name in the app's files; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String name) throws IOException
    {
        // Default capacity: a file with more lines than that evicts its earliest items as it
        // loads, deleting their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8")))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                // The limit of -1 keeps trailing empty fields, so each line yields its five
                // columns.
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.path = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.cached = Boolean.parseBoolean(fields[3]);
                item.status = CacheItem.CacheItemStatus.valueOf(fields[4]);
                map.items.put(fields[0], item);
            }
        }
        catch (RuntimeException e)
        {
            // A short line, a bad number or an unknown status becomes an IOException; a missing
            // file's FileNotFoundException passes through unchanged.
            throw new IOException("Unreadable audio cache " + name, e);
        }
        return map;
    }

    synchronized void write(Context context, String name) throws IOException
    {
        // Rewrites the whole file from the items in their current order.
        try (Writer out = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8"))
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.cached + "\t"
                    + item.status.name() + "\n");
            }
        }
    }

    /** Takes over the other map's items; an item in both becomes the other's. */
    void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // Copies under the other map's lock and puts under this one, so the two locks are never
        // held together.
        synchronized (other)
        {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            // Entries from the other map replace the same keys here, and new keys may evict the
            // eldest items.
            items.putAll(copy);
        }
    }

    /**
     * Creates and stores a blank item for an unknown key; callers already hold this map's lock.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    String getFileName(String key)
    {
        // An unknown key has an empty path, which yields an empty name.
        return new File(getFilePath(key)).getName();
    }

    /** The folder of the app's external files that holds the audio files. */
    String getCachePath()
    {
        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + R.class.getPackage().getName() + "/files");
        return new File(files, "audio").getPath();
    }

    /** A file of the cache folder for a source: its name, behind the hash of the whole URI. */
    String createFilePath(String key)
    {
        // For example, a key with hashCode -1 gets the name ffffffff-<guessed name>; the prefix
        // keeps URIs that share a file name apart.
        String name = String.format("%08x-%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(getCachePath(), name).getPath();
    }

    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // For an unknown key it returns a fresh blank item that is not stored.
        return item == null ? CacheItem.empty() : item;
    }

    synchronized void setPath(String key, String path)
    {
        item(key).path = path;
    }

    synchronized void setCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    synchronized void setSize(String key, int size)
    {
        item(key).size = size;
    }

    void setStatus(String key, CacheItem.CacheItemStatus status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = item(key);
            // Only a real change notifies, and the listener is called outside the lock.
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null)
        {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status)
    {
        // Size is set first, so a listener told of the new status already sees the new size.
        setSize(key, size);
        setStatus(key, status);
    }
}
