/*
 * Tests LineMapView: the bus refresh every 20 s, which stops while the activity is paused and
 * after the screen closes, route results turned into distance and duration lines, the zoom and
 * locate buttons, and the round trip to the driver screen. ShadowRouteSearch keeps the route
 * listeners so a test can answer them, route() builds a result with one path, and locates() counts
 * the location requests the server has seen. Every test stops the server afterwards.
 */
package com.evroren.schoolbus;

import static com.evroren.schoolbus.TestSupport.click;
import static com.evroren.schoolbus.TestSupport.gps;
import static com.evroren.schoolbus.TestSupport.idle;
import static com.evroren.schoolbus.TestSupport.idleUntil;
import static com.evroren.schoolbus.TestSupport.launchLoggedIn;
import static com.evroren.schoolbus.TestSupport.mapLayout;
import static com.evroren.schoolbus.TestSupport.openLine;
import static com.evroren.schoolbus.TestSupport.screen;
import static com.evroren.schoolbus.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.evroren.schoolbus.stubs.SchoolBusServer;
import com.evroren.schoolbus.view.MapLayout;
import com.evroren.schoolbus.view.line.CommentsView;
import com.evroren.schoolbus.view.line.DriverView;
import com.evroren.schoolbus.view.line.LineMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LineMapTest {
    @After
    public void stopServer() {
        TestSupport.stopServer();
    }

    @Test
    public void theBusMovesEvery20sButNotWhilePausedNorAfterTheScreenCloses() throws Exception {
        ActivityController<MainActivity> controller = launchLoggedIn();
        MainActivity activity = controller.get();
        SchoolBusServer server = TestSupport.startServer();
        openLine(activity, "Line 2");
        MapLayout mapLayout = mapLayout(activity);

        // Pausing right after the map opens and idling past 20 s must leave just the request made
        // on opening, 1 in all.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        idle(1000);
        assertEquals(1, locates(server));

        controller.resume();
        // After resuming, 20 s more bring the next poll: the bus marker moves to the new position
        // and the info time goes from 07:05 to 07:07.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The location service can't be reached here: it answers with an error, as offline.
        AMapLocation offline = new AMapLocation("lbs");
        offline.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
        mapLayout.onLocationChanged(offline);
        LatLng next = gps(31.2230, 121.4800);
        idleUntil(() -> mapLayout.getMap().getMapScreenMarkers().stream().anyMatch(marker -> marker.getPosition().equals(next)));
        idleUntil(() -> text(activity, R.id.info).equals("车号 A-1002\n07:07 更新"));

        // Once the screen closes, the count taken just after closing must not grow over 45 s, more
        // than two periods.
        click(activity, R.id.back);
        idle(500);
        int count = locates(server);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        idle(1000);
        assertEquals(count, locates(server));
    }

    @Test
    @Config(shadows = ShadowRouteSearch.class, instrumentedPackages = "com.amap.api.services.route")
    public void routeResultsShowAsDistanceAndDurationAndAFailureClearsThem() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        // The listener list is static and so survives between tests; clearing it first makes index
        // 0 the search towards the user and index 1 the one towards the school, in the order this
        // screen registers them.
        ShadowRouteSearch.listeners.clear();
        openLine(activity, "Line 2");
        RouteSearch.OnRouteSearchListener toYou = ShadowRouteSearch.listeners.get(0);
        RouteSearch.OnRouteSearchListener toSchool = ShadowRouteSearch.listeners.get(1);
        String base = "车号 A-1002\n07:05 更新";

        // Each answer puts a line under the base text: 800 m and 300 s give 800 metres and 5
        // minutes, while 2500 m show as 2.5 kilometres and 5430 s as 1 hour 30 minutes, the
        // leftover 30 s dropped.
        toYou.onDriveRouteSearched(route(800, 300), 1000);
        toSchool.onDriveRouteSearched(route(2500, 5430), 1000);
        assertEquals(base + "\n距您 800米，约 5分钟\n距学校 2.5公里，约 1小时30分钟", text(activity, R.id.info));

        // 1000 m still shows in metres, and 3600 s shows as 1 hour with no minutes part; a null
        // result with code 1804 removes the school line.
        toYou.onDriveRouteSearched(route(1000, 3600), 1000);
        toSchool.onDriveRouteSearched(null, 1804);
        assertEquals(base + "\n距您 1000米，约 1小时", text(activity, R.id.info));

        // A result without paths removes the remaining line, leaving only the base text.
        toYou.onDriveRouteSearched(new DriveRouteResult(), 1000);
        assertEquals(base, text(activity, R.id.info));
    }

    @Test
    public void zoomStopsAtTheMapsLimitsAndLocateCentresOnTheLocation() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        openLine(activity, "Line 2");
        MapLayout mapLayout = mapLayout(activity);
        View zoomin = mapLayout.findViewById(R.id.zoomin);
        View zoomout = mapLayout.findViewById(R.id.zoomout);

        // The clicks stop as soon as the button disables, with 30 as an upper bound, so reaching
        // the limit must disable the button.
        for (int i = 0; i < 30 && zoomin.isEnabled(); i++) {
            zoomin.performClick();
        }
        idle(200);
        assertEquals(mapLayout.getMap().getMaxZoomLevel(), mapLayout.getMap().getCameraPosition().zoom, 0.01);
        assertTrue(zoomout.isEnabled());
        for (int i = 0; i < 30 && zoomout.isEnabled(); i++) {
            zoomout.performClick();
        }
        idle(200);
        assertEquals(mapLayout.getMap().getMinZoomLevel(), mapLayout.getMap().getCameraPosition().zoom, 0.01);
        assertFalse(zoomout.isEnabled());
        assertTrue(zoomin.isEnabled());
        // A pinch moves the camera itself; the buttons then go on from its level.
        mapLayout.getMap().moveCamera(CameraUpdateFactory.zoomTo(10));
        idle(200);
        zoomin.performClick();
        idle(200);
        // From level 10 one click gives 11, so each click adds one level to the camera's current
        // zoom.
        assertEquals(11, mapLayout.getMap().getCameraPosition().zoom, 0.01);

        mapLayout.findViewById(R.id.locate).performClick();
        // A fix with error code 0 arrives after locate was tapped, and the camera must centre on
        // its coordinates.
        AMapLocation location = new AMapLocation("gps");
        location.setErrorCode(0);
        location.setPoiName("Park");
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        mapLayout.onLocationChanged(location);
        idle(200);
        assertEquals(31.25, mapLayout.getMap().getCameraPosition().target.latitude, 1e-5);
        assertEquals(121.5, mapLayout.getMap().getCameraPosition().target.longitude, 1e-5);
    }

    @Test
    public void theDriverScreenOpensAndBackReturnsToAWorkingLineMap() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        openLine(activity, "Line 2");

        // After going to the driver screen and back, the comments button must still open its
        // screen, so the map was restored in working order.
        click(activity, R.id.driver);
        assertTrue(screen(activity) instanceof DriverView);
        click(activity, R.id.back);
        idleUntil(() -> screen(activity) instanceof LineMapView);
        click(activity, R.id.comments);
        assertTrue(screen(activity) instanceof CommentsView);
    }

    private static int locates(SchoolBusServer server) {
        // Counts requests whose text begins with "loc ", so other requests to the server don't
        // change the number.
        return (int) server.requests().stream().filter(request -> request.startsWith("loc ")).count();
    }

    /**
     * Distance is taken in metres and duration in seconds, as the info text checks show; the path
     * list is mutable.
     */
    private static DriveRouteResult route(float distance, long duration) {
        DrivePath path = new DrivePath();
        path.setDistance(distance);
        path.setDuration(duration);
        DriveRouteResult result = new DriveRouteResult();
        result.setPaths(new ArrayList<>(Collections.singletonList(path)));
        return result;
    }

    /** Keeps the listeners that LineMapView hands its route searches, so a test can answer them. */
    @Implements(value = RouteSearch.class, isInAndroidSdk = false)
    public static class ShadowRouteSearch {
        /**
         * Static, because Robolectric makes a new shadow for each RouteSearch; each screen's
         * listeners are appended in the order they are set.
         */
        static final List<RouteSearch.OnRouteSearchListener> listeners = new ArrayList<>();

        @Implementation
        protected void setRouteSearchListener(RouteSearch.OnRouteSearchListener listener) {
            listeners.add(listener);
        }

        @Implementation
        protected void calculateDriveRouteAsyn(RouteSearch.DriveRouteQuery query) {
        }
    }
}
