/*
 * Holds the current playlist in a static field, set by the two playlist hooks and read by
 * getPlaylist. It plays one source at a time: ACTION_PLAY replaces any player with a new one that
 * prepares asynchronously and starts in onPrepared, and ACTION_STOP releases the player and stops
 * the service.
 */
package com.mivorio.dev403604.app1024675;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Keeps the current playlist as the playlist manager hands it on, and plays a track with a
 * MediaPlayer: a play request gives the track's source, its address or its cached file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
    static final String ACTION_PLAY = "com.mivorio.dev403604.app1024675.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.mivorio.dev403604.app1024675.AudioService.action.STOP";
    static final String EXTRA_SOURCE = "com.mivorio.dev403604.app1024675.AudioService.extra.SOURCE";

    /**
     * Volatile, so a newly set playlist is visible to readers on other threads.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    static Intent createPlayIntent(Context context, String source)
    {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_SOURCE, source);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action is ignored.
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
        {
            play(intent.getStringExtra(EXTRA_SOURCE));
        }
        else if (intent != null && ACTION_STOP.equals(intent.getAction()))
        {
            release();
            stopSelf();
        }
        // Not sticky, so the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(String source)
    {
        // Releases any current player first, so only one source plays.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        try
        {
            player.setDataSource(source);
            // Prepares without blocking the main thread; playback begins in onPrepared.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            // A source that cannot be set leaves no player behind.
            release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        mediaPlayer.start();
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy()
    {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; clients use start requests only.
        return null;
    }
}
