package com.mivorio.dev453956.app910069;

import android.os.AsyncTask;

/**
 * A background job that reports to a JobCompleteListener. The work runs off the main thread in
 * run(); the listener is called on the main thread. A failed job reports onError and then
 * onJobComplete with null data; a cancelled job reports nothing.
 */
public abstract class BackgroundJob<Params> extends AsyncTask<Params, Integer, Object> {

    public interface JobCompleteListener {
        void onJobComplete(BackgroundJob job, Object data);
        void onProgressUpdate(BackgroundJob job, Integer[] percent);
        void onError(BackgroundJob job, String errorMessage, Exception e);
    }

    private final JobCompleteListener listener;
    private Exception error;

    protected BackgroundJob(JobCompleteListener listener) {
        this.listener = listener;
    }

    /** The job itself, run on a worker thread. */
    protected abstract Object run(Params[] params) throws Exception;

    @Override
    protected final Object doInBackground(Params... params) {
        try {
            return run(params);
        } catch (Exception e) {
            // The exception is kept for onPostExecute, which AsyncTask runs on the main thread
            // after this returns.
            error = e;
            return null;
        }
    }

    @Override
    protected final void onProgressUpdate(Integer... percent) {
        if (listener != null) {
            listener.onProgressUpdate(this, percent);
        }
    }

    @Override
    protected final void onPostExecute(Object data) {
        if (listener == null) {
            return;
        }
        if (error != null) {
            // Falls back to toString() because an exception may carry a null message.
            listener.onError(this, error.getMessage() != null ? error.getMessage() : error.toString(), error);
        }
        // This runs after onError too, so every job that is not cancelled ends with one
        // onJobComplete call.
        listener.onJobComplete(this, data);
    }
}
