package com.lormelin.badshahnewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the callback on the main thread whether it went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onDeleted(result);
    }
}
