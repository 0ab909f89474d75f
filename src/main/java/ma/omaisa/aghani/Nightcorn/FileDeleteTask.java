/*
 * Deletes each given path on a background thread and hands one combined result to an optional
 * callback on the UI thread.
 */
package ma.omaisa.aghani.Nightcorn;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteResult(boolean ok);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted; &= still evaluates every path, so one
            // failure gives false without stopping the rest.
            ok &= file.delete() || !file.exists();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) {
            callback.onDeleteResult(ok);
        }
    }
}
