package com.mivorio.dev403604.app1024675;

/** A track of a playlist; its type is a file type, such as mp3, or a playlist type, pls or m3u. */
public class AudioItem
{
    final String title;
    final String description;
    final String source;
    final String type;

    AudioItem(String title, String description, String source, String type)
    {
        this.title = title;
        this.description = description;
        this.source = source;
        this.type = type;
    }

    /** A track whose source is itself a playlist of streams. */
    boolean isPlaylist()
    {
        return "pls".equalsIgnoreCase(type) || "m3u".equalsIgnoreCase(type);
    }
}
