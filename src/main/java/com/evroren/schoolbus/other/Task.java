package com.evroren.schoolbus.other;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;

/***
 *
 * 异步任务
 */
public class Task extends AsyncTask<Integer, Integer, Boolean> {

    private Timer mTimer;
    private Callback mCallback;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public Task(Callback callback) {
        mCallback = callback;
    }

    public void execute() {
        execute(0);
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        return mCallback.onExecute();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        mCallback.onFinish(aBoolean);
    }

    public interface Callback {
        boolean onExecute();
        void onFinish(boolean result);
    }
}
