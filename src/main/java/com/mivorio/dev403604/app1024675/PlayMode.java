package com.mivorio.dev403604.app1024675;

/** How the audio screen plays a track: streamed from its source, or downloaded to the cache first. */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}
