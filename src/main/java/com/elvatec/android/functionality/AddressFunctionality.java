/*
 * Runs a background task that always produces the fixed string "Address asynctask response" and
 * hands it to the TaskListener given at construction. onPostExecute runs on the main thread and
 * skips the callback when the listener is null.
 */
package com.elvatec.android.functionality;

import android.os.AsyncTask;

public class AddressFunctionality extends AsyncTask<Void, Void, String> {
    private final TaskListener taskListener;

    public interface TaskListener {
        public void onFinished(String result);
    }

    // To reference any view, do it within the onFinished() implementation of TaskListener
    public AddressFunctionality(final TaskListener listener) {
        this.taskListener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        return "Address asynctask response";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (taskListener != null) {
            taskListener.onFinished(result);
        }
    }
}
