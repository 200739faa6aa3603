/*
 * Callback that is handed a track's TrackInfo.
 */
package com.mivorio.dev403604.app1024675;

interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
