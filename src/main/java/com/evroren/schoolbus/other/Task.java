/*
 * Runs Callback.onExecute on a background thread through AsyncTask and hands its boolean result to
 * onFinish on the UI thread.
 */
package com.evroren.schoolbus.other;

import android.os.AsyncTask;

/***
 *
 * 异步任务
 */
public class Task extends AsyncTask<Integer, Integer, Boolean> {

    private Callback mCallback;

    public Task(Callback callback) {
        mCallback = callback;
    }

    /**
     * The 0 argument only satisfies AsyncTask's varargs; doInBackground ignores it.
     */
    public void execute() {
        execute(0);
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        return mCallback.onExecute();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mCallback.onFinish(result);
    }

    public interface Callback {
        boolean onExecute();
        void onFinish(boolean result);
    }
}
