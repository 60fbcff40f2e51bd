/*
 * Keeps one shared list of lifecycle listeners and forwards pause, resume and destroy calls to
 * each of them in the order they were added. Whoever owns the lifecycle calls the three dispatch
 * methods, and listeners stay registered until they are removed.
 */
package com.evroren.schoolbus.event;

import java.util.ArrayList;
import java.util.List;

public class ActivityEvent {
    private static ActivityEvent sInstance;
    private List<Listener> mListeners = new ArrayList<>();

    private ActivityEvent() { }

    public static ActivityEvent instance() {
        if (sInstance == null) {
            sInstance = new ActivityEvent();
        }
        return sInstance;
    }

    public void add(Listener listener) {
        mListeners.add(listener);
    }

    public void remove(Listener listener) {
        mListeners.remove(listener);
    }

    public void onPause() {
        // Size is read again on every pass, so a listener added during dispatch is also notified
        // in this pass.
        for (int i = 0; i< mListeners.size(); i++) {
            Listener listener = mListeners.get(i);
            listener.onPause();
        }
    }

    public void onResume() {
        for (int i = 0; i< mListeners.size(); i++) {
            Listener listener = mListeners.get(i);
            listener.onResume();
        }
    }

    public void onDestroy() {
        for (int i = 0; i< mListeners.size(); i++) {
            Listener listener = mListeners.get(i);
            listener.onDestroy();
        }
    }

    public interface Listener {
        void onPause();
        void onResume();
        void onDestroy();
    }
}
