package com.galnovio.aring.util;

/**
 * The app's tasks run on the framework's AsyncTask: doInBackground on a worker thread, the other
 * steps on the UI thread.
 */
public abstract class AsyncTask<Params, Progress, Result> extends
		android.os.AsyncTask<Params, Progress, Result> {
}
