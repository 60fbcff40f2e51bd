/*
 * Tests the main screen's line list: the tab buttons, the order of the rows, opening a line onto
 * its map while moving it to the top of the history, which survives a restart, and a line out of
 * service. rows() reads each shown row as "sequence name". Every test stops the server afterwards.
 */
package com.evroren.schoolbus;

import static com.evroren.schoolbus.TestSupport.click;
import static com.evroren.schoolbus.TestSupport.gps;
import static com.evroren.schoolbus.TestSupport.launch;
import static com.evroren.schoolbus.TestSupport.launchLoggedIn;
import static com.evroren.schoolbus.TestSupport.mapLayout;
import static com.evroren.schoolbus.TestSupport.openLine;
import static com.evroren.schoolbus.TestSupport.screen;
import static com.evroren.schoolbus.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.evroren.schoolbus.view.line.LineMapView;
import com.evroren.schoolbus.view.main.LineView;
import com.evroren.schoolbus.view.main.MyView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LineListTest {
    @After
    public void stopServer() {
        TestSupport.stopServer();
    }

    @Test
    public void theTabsBringTheirViewToTheFront() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        ViewGroup group = activity.findViewById(R.id.group_layout);

        click(activity, R.id.my_button);
        // The last child of the group is the one drawn in front, so it tells which tab is showing.
        assertTrue(group.getChildAt(group.getChildCount() - 1) instanceof MyView);
        click(activity, R.id.line_button);
        assertTrue(group.getChildAt(group.getChildCount() - 1) instanceof LineView);
    }

    @Test
    public void historyComesFirstThenNumbersSortAsNumbersUnderTheEnglishName() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("language", Context.MODE_PRIVATE).edit().putString("lang", "en").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("customer", Context.MODE_PRIVATE).edit()
                .putString("line_history", "{\"1\":[\"Line 3\",\"Gone\"]}").commit();
        MainActivity activity = launchLoggedIn().get();

        assertEquals("Experimental Primary School", text(activity, R.id.title));
        assertEquals("[1. Line 3, 2. Line 1, 3. Line 2, 4. Line 10]", rows(activity).toString());
    }

    @Test
    public void openingALineShowsItsMapAndPutsItFirstInTheHistory() throws Exception {
        MainActivity activity = launchLoggedIn().get();

        openLine(activity, "Line 2");

        assertTrue(screen(activity) instanceof LineMapView);
        assertEquals("Line 2", text(activity, R.id.title));
        assertEquals("车号 A-1002\n07:05 更新", text(activity, R.id.info));
        List<LatLng> markers = new ArrayList<>();
        for (Marker marker : mapLayout(activity).getMap().getMapScreenMarkers()) {
            markers.add(marker.getPosition());
        }
        // The marker list is the failure message, so a miss shows every position on the map.
        assertTrue(markers.toString(), markers.contains(gps(31.2190, 121.4840)));
        assertTrue(markers.toString(), markers.contains(gps(31.2288, 121.4752)));
        // The opened line moves to row 1 and the others keep their order; a relaunch with no
        // intent shows the same rows, so the history was stored.
        assertEquals("[1. Line 2, 2. Line 1, 3. Line 3, 4. Line 10]", rows(activity).toString());

        MainActivity restarted = launch(null).get();
        assertEquals("[1. Line 2, 2. Line 1, 3. Line 3, 4. Line 10]", rows(restarted).toString());
    }

    @Test
    public void aLineOutOfServiceShowsMaintenanceAndOpensNothing() throws Exception {
        MainActivity activity = launchLoggedIn().get();

        openLine(activity, "Line 3");

        // The maintenance message shows, and the main screen comes back to the front instead of a
        // map.
        assertEquals(activity.getString(R.string.school_bus_in_maintenance), text(activity, R.id.message));
        TestSupport.idleUntil(() -> screen(activity).findViewById(R.id.main_group) != null);
    }

    /**
     * Reads only the rows the ListView has laid out as children, each as its sequence text, a
     * space and its name.
     */
    private static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.sequence)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText());
        }
        return rows;
    }
}
