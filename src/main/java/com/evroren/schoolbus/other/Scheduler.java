/*
 * Runs a one-shot callback after a delay on the thread that calls execute. A shared Timer fires on
 * its own background thread, and a per-call Handler posts the work back to the caller's Looper.
 * One Timer serves every execute call until cancel stops it.
 */
package com.evroren.schoolbus.other;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/***
 *
 * 定时器
 */
public class Scheduler {
    private Timer mTimer;

    public Scheduler() {
        mTimer = new Timer();
    }

    public void execute(long delay, final OnCallBack callBack) {
        final TimerHandler handler = new TimerHandler(callBack);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, delay);
    }

    /**
     * After cancel the Timer takes no new tasks, so this Scheduler cannot be reused.
     */
    public void cancel() {
        mTimer.cancel();
    }

    private static class TimerHandler extends Handler {
        private OnCallBack mCallBack;

        public TimerHandler(OnCallBack callBack) {
            mCallBack = callBack;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mCallBack.onTimer();
        }
    }

    public interface OnCallBack {
        void onTimer();
    }
}
