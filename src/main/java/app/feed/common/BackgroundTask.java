package app.feed.common;

import android.os.AsyncTask;

/**
 * The app's background task: doInBackground runs on a worker thread, the other callbacks on the
 * main thread, and the status turns FINISHED once onPostExecute has run.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
