package com.lannenix.waletsuper;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its DeleteTaskListener whether it is gone.
 */
final class DeleteTask extends AsyncTask<String, Void, Boolean> {

    final DeleteTaskListener listener;

    DeleteTask(DeleteTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
