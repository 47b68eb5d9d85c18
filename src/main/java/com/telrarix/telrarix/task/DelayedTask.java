package com.telrarix.telrarix.task;

import android.os.AsyncTask;

/**
 * Do nothing and wait for a given time
 *
 */
public class DelayedTask extends AsyncTask<Void, Void, Boolean> {

    public interface TaskListener {
        void onFinished();
    }

    private long sleepTime;

    private TaskListener listener;

    public DelayedTask(long _sleepTime, TaskListener _listener) {
        super();
        // This assignment is overwritten on the next line. A zero or negative _sleepTime means no
        // wait.
        this.sleepTime = 0;
        this.sleepTime = _sleepTime;
        this.listener = _listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        //do nothing and wait for the given time
        if (this.sleepTime > 0) {
            try {
                // An interrupt ends the wait early, and onFinished is still called.
                Thread.sleep(this.sleepTime, 0);
            }
            catch (InterruptedException e) {
                // nothing to do
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFinished();
    }

}
