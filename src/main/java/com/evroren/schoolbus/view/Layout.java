/*
 * Full-screen pages stacked on the activity's content view: add pushes this page on top, pausing
 * the previous top and sliding both views, and remove slides it off again, resuming the page
 * beneath with an object handed back through backPressed. The lock flag blocks back navigation
 * until it is cleared, which onResume does by default. Subclasses react through empty hooks called
 * in a fixed order: onAdd, onVisible, then later onRemove and onInVisible.
 */
package com.evroren.schoolbus.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.evroren.schoolbus.R;

public class Layout extends LinearLayout {
    /**
     * Cleared when removal starts, so repeated remove calls during the exit animation are ignored;
     * it is never set back.
     */
    private boolean mRemovable;
    private ViewGroup mViewGroup;
    private boolean mLock;
    /**
     * Result passed to the page beneath through onResume when this page is popped.
     */
    private Object mObject;

    public Layout(Context context, int layoutId) {
        super(context);
        init(context, layoutId);
    }

    public Layout(Context context, AttributeSet attrs, int layoutId) {
        super(context, attrs);
        init(context, layoutId);
    }

    public void add(@Nullable final VisibleListener listener) {
        // The current top child; it stays in the hierarchy underneath this page, so the stack
        // grows with each add.
        View view = mViewGroup.getChildAt(mViewGroup.getChildCount() - 1);
        if (view instanceof Layout) {
            ((Layout) view).onPause();
        }
        mViewGroup.addView(this);
        onAdd();
        view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out));
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The external listener runs before the subclass's onVisible hook.
                clearAnimation();
                if (null != listener)
                    listener.onVisible();
                onVisible();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    public void remove() {
        if (mRemovable) {
            mRemovable = false;
            // Assumes this page is the top child, so index count-2 is the page uncovered by the
            // removal.
            View view = mViewGroup.getChildAt(mViewGroup.getChildCount() - 2);
            if (view instanceof Layout) {
                ((Layout) view).onResume(mObject);
            }
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in));
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                    onInVisible();
                    // The view leaves its parent only after the slide-out finishes; onRemove has
                    // already run when the animation started.
                    mViewGroup.removeView(Layout.this);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            onRemove();
            startAnimation(animation);
        }
    }

    public void onSleep() {
    }

    public void onWake() {
    }

    public void onBackPressed() {
        if (!mLock) {
            remove();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }

    //只能在本层级remove自己
    protected void backPressed(Object object) {
        if (!mLock) {
            mObject = object;
            remove();
        }
    }

    /**
     * Removes the given page at once, with no animation and without resuming the page beneath it.
     */
    protected void remove(Layout layout) {
        if (layout.mRemovable) {
            layout.mRemovable = false;

            layout.onRemove();
            layout.onInVisible();
            layout.mViewGroup.removeView(layout);
        }
    }

    protected void onAdd() {
    }

    protected void onVisible() {
    }

    protected void onInVisible() {
    }

    protected void onRemove() {
    }

    protected void onPause() {
    }

    protected void onResume(Object object) {
        unlock();
    }

    /**
     * Works as a try-lock: returns true only for the caller that switched the flag on, false if it
     * was already set.
     */
    protected boolean lock() {
        if (!mLock) {
            mLock = true;
            return true;
        } else {
            return false;
        }
    }

    protected boolean isLocked() {
        return mLock;
    }

    protected void unlock() {
        mLock = false;
    }

    private void init(Context context, int layoutId) {
        mLock = false;
        mRemovable = true;
        // The context must be an AppCompatActivity; pages are added to its android.R.id.content
        // container, and the inflated layout must contain a view with id back.
        mViewGroup = ((AppCompatActivity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(layoutId, this, true);

        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                backPressed(mObject);
            }
        });
    }

    public interface VisibleListener {
        void onVisible();
    }
}
