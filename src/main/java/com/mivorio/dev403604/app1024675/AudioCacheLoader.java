/*
 * Loads the cache file named by EXTRA_FILENAME and registers it with AudioCacheService under that
 * name. It answers LOADED, or FILE_NOT_FOUND when nothing has been saved yet.
 */
package com.mivorio.dev403604.app1024675;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a saved audio cache into AudioCacheService's table of caches. */
public class AudioCacheLoader extends AudioCacheTask
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader", false);
    }

    @Override
    String run(Intent intent) throws IOException
    {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        try
        {
            AudioCacheService.putCache(name, AudioCacheMap.read(this, name));
            return "LOADED";
        }
        catch (FileNotFoundException e)
        {
            return "FILE_NOT_FOUND";
        }
    }
}
