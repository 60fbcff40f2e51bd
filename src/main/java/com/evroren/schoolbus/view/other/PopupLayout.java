/*
 * Inflates a given layout into a popup overlay on the activity's content view. After show, the
 * popup is dismissed by any touch on it or by a one-shot Timer. The timer's task, 1000 ms later,
 * posts a message to a Handler created in show, so removal runs on the thread that called show.
 * remove() detaches the view, reports through OnCancelListener and clears mViewGroup, so a touch
 * and the timer firing together cancel only once.
 */
package com.evroren.schoolbus.view.other;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class PopupLayout extends RelativeLayout {

    private OnCancelListener mOnCancelListener;

    private Handler mHandler;

    private ViewGroup mViewGroup;

    public PopupLayout(
        Context context,
        int layoutId,
        OnCancelListener listener
    ) {
        super(context);

        mViewGroup = ((AppCompatActivity)context).getWindow().getDecorView().findViewById(android.R.id.content);

        mOnCancelListener = listener;

        final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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

        // The Handler binds to the calling thread's Looper, so show() must run on a thread that
        // has one. The Timer thread hands off through it instead of touching views itself.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                remove();

                return true;
            }
        });

        final Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
                timer.cancel();
            }
        };

        // Each show() starts a new Timer thread that fires once after 1000 ms and then ends.
        timer.schedule(timerTask, 1000);
    }

    private void remove() {
        if (mViewGroup != null) {
            mViewGroup.removeView(this);

            // mOnCancelListener must be non-null; it runs while mViewGroup is still set, so a
            // nested remove() from inside it would cancel twice.
            mOnCancelListener.onCancel();

            mViewGroup = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
