/*
 * Deletes the given paths on a background thread and hands the combined result to the
 * DeleteCallback on the main thread.
 */
package com.mivorio.dev403604.app1024675;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background, then reports on the main thread whether all are gone. */
class AudioFileDeleter extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDeleteComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    AudioFileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            // With &=, a single failure sticks: two paths whose second is missing give false, and
            // with no paths the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleteComplete(deleted);
    }
}
