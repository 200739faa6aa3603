/*
 * Runs on execute(url, type): doInBackground reads the file line by line on a worker thread, and
 * onPostExecute on the main thread gets either the entries or null. On null it turns errorCode,
 * which is set in the background, into a message and passes it to the callback.
 */
package com.mivorio.dev403604.app1024675;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a playlist file (pls or m3u) in the background and reports its entries, or an error:
 * -1 when the fetch fails, -3 when it holds nothing playable. Executed with its URL and type.
 */
class PlaylistTask extends AsyncTask<String, Void, PlaylistResult>
{
    interface PlaylistCallback
    {
        void onResult(PlaylistResult result);

        void onError(String error, int code);
    }

    private final Context context;
    private final PlaylistCallback callback;
    private int errorCode;

    PlaylistTask(Context context, PlaylistCallback callback)
    {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected PlaylistResult doInBackground(String... urlAndType)
    {
        // The type is compared case-insensitively, and any type other than pls is parsed as m3u.
        boolean pls = "pls".equalsIgnoreCase(urlAndType[1]);
        List<String> entries = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(urlAndType[0]).openStream(), "UTF-8")))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (pls && line.matches("(?i)file\\d+=.+"))
                {
                    entries.add(line.substring(line.indexOf('=') + 1).trim());
                }
                else if (!pls && line.length() > 0 && !line.startsWith("#"))
                {
                    entries.add(line);
                }
            }
        }
        catch (IOException e)
        {
            // A malformed URL also lands here, because MalformedURLException is an IOException.
            errorCode = -1;
            return null;
        }
        // 0 marks success; an empty list is treated as nothing playable.
        errorCode = entries.isEmpty() ? -3 : 0;
        return entries.isEmpty() ? null : new PlaylistResult(entries);
    }

    @Override
    protected void onPostExecute(PlaylistResult result)
    {
        if (result != null)
        {
            callback.onResult(result);
        }
        else
        {
            // Every code except -1 shows the no-entries message.
            callback.onError(context.getString(errorCode == -1 ? R.string.unable_to_fetch_playlist
                : R.string.playlist_has_no_entries), errorCode);
        }
    }
}
