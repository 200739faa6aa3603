package com.mivorio.dev403604.app1024675;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Base of the audio cache's file services: runs one job an intent and answers with a local
 * broadcast that carries the request's extras back.
 */
abstract class AudioCacheTask extends IntentService
{
    static final String EXTRA_FILENAME = "com.mivorio.dev403604.app1024675.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    private final String broadcastPrefix;
    private final boolean foreground;
    private volatile boolean cancelled;

    AudioCacheTask(String name, boolean foreground)
    {
        super(name);
        this.broadcastPrefix = "com.mivorio.dev403604.app1024675." + name + ".broadcast.";
        this.foreground = foreground;
    }

    /** Does the job; returns the name of the answer. An IOException answers ERROR. */
    abstract String run(Intent intent) throws IOException;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // started with startForegroundService, so it has to be in the foreground at once
        if (foreground)
        {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        }
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        String answer;
        try
        {
            answer = run(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            answer = "ERROR";
        }
        if (cancelled)
        {
            answer = "CANCELLED";
        }
        Intent reply = new Intent(broadcastPrefix + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        // a job still running when the service is stopped is answered as cancelled
        cancelled = true;
        super.onDestroy();
    }
}
