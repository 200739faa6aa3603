package com.mivorio.dev403604.app1024675;

/** One audio file of the cache: where it is stored, its size, and whether it is downloaded. */
public class CacheItem
{
    public enum CacheItemStatus
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String path = "";
    int size;
    boolean cached;
    CacheItemStatus status = CacheItemStatus.READY;

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
