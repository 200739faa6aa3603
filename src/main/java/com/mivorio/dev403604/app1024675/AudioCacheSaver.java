/*
 * Writes the AudioCacheMap registered under EXTRA_FILENAME to the file of that name and answers
 * SAVED. An unregistered name throws an IOException, which the base class answers as ERROR.
 */
package com.mivorio.dev403604.app1024675;

import android.content.Intent;

import java.io.IOException;

/** Saves the audio cache that AudioCacheService registered under a name. */
public class AudioCacheSaver extends AudioCacheTask
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver", true);
    }

    @Override
    String run(Intent intent) throws IOException
    {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(name);
        if (cache == null)
        {
            throw new IOException("No audio cache " + name);
        }
        cache.write(this, name);
        return "SAVED";
    }
}
