/*
 * Tests helpers against a MainActivity that Robolectric builds and sets up: HistoryAdapter appends
 * a clear row after its items, Storage round-trips bytes in a named folder, ActivityEvent passes
 * lifecycle calls to its listeners in the order they were added, and TipLayout and PopupLayout
 * remove themselves. JUnit makes a fresh instance per test, so the activity, its content view and
 * the calls log start anew each time. Callbacks append to calls, and each test checks the whole
 * log at once.
 */
package com.evroren.schoolbus;

import static com.evroren.schoolbus.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evroren.schoolbus.adapter.HistoryAdapter;
import com.evroren.schoolbus.event.ActivityEvent;
import com.evroren.schoolbus.local.Storage;
import com.evroren.schoolbus.view.other.PopupLayout;
import com.evroren.schoolbus.view.other.TipLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The activity's content frame serves as the parent for adapter rows and as the place the tip
     * and popups are shown in.
     */
    private final ViewGroup content = activity.findViewById(android.R.id.content);
    private final List<String> calls = new ArrayList<>();

    @Test
    public void historyAdapterShowsTheItemsThenAClearRow() {
        HistoryAdapter adapter = new HistoryAdapter(activity, R.layout.line_item, R.layout.application_tip, new HistoryAdapter.Adapter() {
            public int getCount() {
                return 2;
            }

            public void updateView(int position, View view) {
                ((TextView) view.findViewById(R.id.name)).setText("item " + position);
            }

            public void onClick(int position) {
                calls.add("click " + position);
            }

            public void onClear() {
                calls.add("clear");
            }
        });

        // Two items plus the clear row make 3.
        assertEquals(3, adapter.getCount());
        View item = adapter.getView(1, null, content);
        assertEquals("item 1", ((TextView) item.findViewById(R.id.name)).getText().toString());
        item.performClick();
        // Position 2 is past the last item, so it gives the clear row even when handed the item
        // row to reuse.
        View clear = adapter.getView(2, item, content);
        clear.performClick();
        assertEquals("[click 1, clear]", calls.toString());
        // An item row handed back for an item position is reused as is, while the clear row handed
        // back for an item position is replaced, so the two row types never recycle into each
        // other.
        assertEquals(item, adapter.getView(0, item, content));
        assertTrue(clear != adapter.getView(0, clear, content));
    }

    @Test
    public void storageWritesReadsAndDeletesFiles() {
        // A missing file reads as null, and deleting it a second time returns false.
        assertNull(Storage.readBytes(activity, "cache", "a.bin"));
        assertTrue(Storage.writeBytes(activity, "cache", "a.bin", new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, Storage.readBytes(activity, "cache", "a.bin"));
        assertTrue(Storage.delete(activity, "cache", "a.bin"));
        assertFalse(Storage.delete(activity, "cache", "a.bin"));
        assertNull(Storage.readBytes(activity, "cache", "a.bin"));
    }

    @Test
    public void activityEventCallsItsListenersInOrder() {
        ActivityEvent.Listener first = listener("first");
        ActivityEvent.Listener second = listener("second");
        ActivityEvent.instance().add(first);
        ActivityEvent.instance().add(second);

        ActivityEvent.instance().onPause();
        // first is removed after the pause, so only second receives resume and destroy; removing
        // second at the end leaves the shared instance without this test's listeners.
        ActivityEvent.instance().remove(first);
        ActivityEvent.instance().onResume();
        ActivityEvent.instance().onDestroy();
        ActivityEvent.instance().remove(second);

        assertEquals("[first pause, second pause, second resume, second destroy]", calls.toString());
    }

    @Test
    public void tipAndPopupGoAfterASecondAndThePopupOnATouch() {
        // A tip and two popups are shown at once; the tip puts the error text into a view with id
        // message under the content frame.
        new TipLayout(activity, content, R.string.network_error).show();
        new PopupLayout(activity, R.layout.application_exit, () -> calls.add("cancel")).show();
        PopupLayout touched = new PopupLayout(activity, R.layout.application_exit, () -> calls.add("touched"));
        touched.show();
        assertEquals(activity.getString(R.string.network_error), ((TextView) content.findViewById(R.id.message)).getText().toString());

        // A touch on the top popup cancels only that one at once; the other popup and the tip stay
        // until their timeouts run while the test idles.
        touched.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("[touched]", calls.toString());
        idleUntil(() -> content.findViewById(R.id.message) == null && calls.size() == 2);
        assertEquals("[touched, cancel]", calls.toString());
        // The front-most child of the content frame is no longer a popup once both have gone.
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof PopupLayout);
    }

    /**
     * Each callback logs the listener's name followed by the event, such as "first pause".
     */
    private ActivityEvent.Listener listener(String name) {
        return new ActivityEvent.Listener() {
            public void onPause() {
                calls.add(name + " pause");
            }

            public void onResume() {
                calls.add(name + " resume");
            }

            public void onDestroy() {
                calls.add(name + " destroy");
            }
        };
    }
}
