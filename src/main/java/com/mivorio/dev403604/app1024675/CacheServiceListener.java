/*
 * Lists the operations the audio cache service offers bound clients, each keyed by source URI:
 * downloading, queuing and deleting items, locating their files, and reading or setting an item's
 * flag, status and size.
 */
package com.mivorio.dev403604.app1024675;

import android.app.PendingIntent;

/** What the audio cache service offers the clients bound to it. */
interface CacheServiceListener
{
    /**
     * Audio608553 passes autoPlay true with a pending intent that plays the cached file.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean queueDownload(String fromUri);

    boolean deleteItem(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String getCachePath();

    boolean isCached(String fromUri);

    boolean isPresent(String fromUri);

    CacheItem getItem(String fromUri);

    void setItemFlag(String fromUri, boolean flag);

    void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);

    void setItemSize(String fromUri, int size);

    void setItemStatusWithSize(String fromUri, int size, CacheItem.CacheItemStatus status);
}
