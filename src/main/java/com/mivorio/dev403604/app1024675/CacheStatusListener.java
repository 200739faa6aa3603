/*
 * Callback for AudioCacheMap.setStatus, called only when an item's status changes.
 */
package com.mivorio.dev403604.app1024675;

interface CacheStatusListener
{
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
