/*
 * Shows a transient overlay in a given parent that disappears after about one second or on any
 * touch, whichever comes first, and then notifies the cancel listener once.
 */
package com.evroren.schoolbus.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class PopupLayout extends RelativeLayout {
    private ViewGroup mViewGroup;

    private Timer mTimer;
    private TimerTask mTimerTask;
    private OnCancelListener mOnCancelListener;
    private Handler mHandler;

    public PopupLayout(Context context, int layoutId, ViewGroup viewGroup, OnCancelListener onCancelListener) {
        super(context);
        mViewGroup = viewGroup;
        mOnCancelListener = onCancelListener;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(layoutId, this, true);
    }

    public void show() {
        mViewGroup.addView(this);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                remove();
                return true;
            }
        });

        // The Handler is bound to the Looper of the thread calling show, so the timer's background
        // thread gets the removal done on that thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                remove();
                return true;
            }
        });

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
                // Cancels the Timer after its single run so its thread ends.
                mTimer.cancel();
            }
        };
        mTimer = new Timer();
        mTimer.schedule(mTimerTask, 1000);
    }

    private void remove() {
        // The null check makes removal happen once, so a touch and the timer together call
        // onCancel only one time.
        if (mViewGroup != null) {
            mViewGroup.removeView(this);
            mOnCancelListener.onCancel();
            mViewGroup = null;
        }
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
