/*
 * Receives a touch event and returns whether it was handled.
 */
package com.evroren.schoolbus.event;

import android.view.MotionEvent;

public interface TouchListener {
    boolean onTouchEvent(MotionEvent ev);
}
