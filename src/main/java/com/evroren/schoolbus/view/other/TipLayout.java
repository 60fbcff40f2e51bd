/*
 * Shows a string resource in an R.layout.application_tip overlay added to a caller-supplied
 * ViewGroup, then removes it about 1000 ms later. Removal uses a Timer that posts to a Handler
 * created in show, so the view is detached on the thread that called show. The null check in
 * remove makes any second removal do nothing.
 */
package com.evroren.schoolbus.view.other;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroren.schoolbus.R;

import java.util.Timer;
import java.util.TimerTask;

public class TipLayout extends RelativeLayout {

    private Handler mHandler;

    private ViewGroup mViewGroup;

    public TipLayout(Context context, ViewGroup viewGroup, @StringRes int resIdMessage) {
        super(context);

        // The parent is passed in rather than taken from the activity, so the context need not be
        // an AppCompatActivity.
        mViewGroup = viewGroup;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.application_tip, this, true);

        TextView messageTextView = findViewById(R.id.message);

        messageTextView.setText(resIdMessage);
    }

    public void show() {
        mViewGroup.addView(this);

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
                // Cancelling the Timer after its single run ends its background thread.
                timer.cancel();
            }
        };

        timer.schedule(timerTask, 1000);
    }

    private void remove() {
        if (mViewGroup != null) {
            mViewGroup.removeView(this);

            mViewGroup = null;
        }
    }
}
