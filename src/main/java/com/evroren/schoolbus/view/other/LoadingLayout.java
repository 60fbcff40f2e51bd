/*
 * Full-screen overlay that adds itself to the activity's content view with a progress indicator.
 * It either removes itself at once, or first swaps the indicator for a message and removes itself
 * about 1000 ms later through Scheduler, then calls an optional HideListener. Returning true from
 * onTouchEvent consumes touches, so the views underneath receive none while the overlay is shown.
 */
package com.evroren.schoolbus.view.other;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroren.schoolbus.R;
import com.evroren.schoolbus.other.Scheduler;

public class LoadingLayout extends RelativeLayout {

    private View mProgressBarView;

    private TextView mMessageTextView;

    private Handler mHandler;

    private ViewGroup mViewGroup;

    public LoadingLayout(Context context) {
        super(context);

        // The context must be an AppCompatActivity or this cast throws; show and both hide methods
        // all use this one content frame as the parent.
        mViewGroup = ((AppCompatActivity)context).getWindow().getDecorView().findViewById(android.R.id.content);

        final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.loading, this, true);

        mProgressBarView = findViewById(R.id.loading);

        mMessageTextView = findViewById(R.id.message);

        mMessageTextView.setVisibility(View.INVISIBLE);
    }

    public void show() {
        mViewGroup.addView(this);
    }

    public void hide() {
        mViewGroup.removeView(this);

        // Clearing mViewGroup limits each instance to one show and one hide; calling either again
        // afterwards throws NullPointerException.
        mViewGroup = null;
    }

    public void hide(String message, final HideListener listener) {
        mMessageTextView.setText(message);

        mProgressBarView.setVisibility(View.INVISIBLE);

        mMessageTextView.setVisibility(View.VISIBLE);

        new Scheduler().execute(1000, new Scheduler.OnCallBack() {
            @Override
            public void onTimer() {
                mViewGroup.removeView(LoadingLayout.this);

                mViewGroup = null;

                if (listener != null) {
                    listener.onHide();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public interface HideListener {
        void onHide();
    }
}
