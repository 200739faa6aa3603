package com.mivorio.dev403604.app1024675;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The artist, album and year an audio file's metadata gives; empty where it gives none. */
final class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    private TrackInfo(MediaMetadataRetriever retriever)
    {
        artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String extract(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }

    /** Reads the source's metadata, an address or a file; throws a RuntimeException when it can't. */
    static TrackInfo read(String source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (source.contains("://"))
            {
                retriever.setDataSource(source, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(source);
            }
            return new TrackInfo(retriever);
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (java.io.IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
