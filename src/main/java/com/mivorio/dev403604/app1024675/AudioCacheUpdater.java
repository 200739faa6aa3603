/*
 * Records a finished download for one key in a named cache and saves that cache. It uses the map
 * registered in AudioCacheService if there is one, else the saved file, else a new map.
 */
package com.mivorio.dev403604.app1024675;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Marks a finished download in an audio cache other than the service's current one, and saves it. */
public class AudioCacheUpdater extends AudioCacheTask
{
    private static final String EXTRA_PREFIX = "com.mivorio.dev403604.app1024675.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", true);
    }

    @Override
    String run(Intent intent) throws IOException
    {
        String name = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        AudioCacheMap cache = AudioCacheService.getCache(name);
        if (cache == null)
        {
            try
            {
                cache = AudioCacheMap.read(this, name);
            }
            catch (FileNotFoundException e)
            {
                // No saved file: the update starts from an empty map of the default capacity.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
        }
        // Takes the path from the PATH extra, then marks the item cached and DOWNLOADED.
        cache.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
        cache.setCached(key, true);
        cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
        cache.write(this, name);
        return "SAVED";
    }
}
