package com.evroren.schoolbus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.model.LatLng;
import com.evroren.schoolbus.stubs.AppStart;
import com.evroren.schoolbus.view.Layout;
import com.evroren.schoolbus.view.MapLayout;
import com.evroren.schoolbus.stubs.SchoolBusServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the server replacement and MainActivity as the app joins them, and idles until a condition holds. */
public final class TestSupport {
    /**
     * Shared by the tests of one class; stopServer clears it so that the next start makes a new
     * server.
     */
    private static SchoolBusServer server;

    private TestSupport() {
    }

    public static SchoolBusServer startServer() throws IOException {
        if (server == null) {
            server = new SchoolBusServer("stubs/schoolbus.json").start(System.getProperty("schoolbus.host"));
        }
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Launches MainActivity (with the restart intent, if given) and waits until its splash is gone. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // This must run before the app first loads Retrofit's platform; once that class has
        // loaded, later calls change nothing.
        AppStart.onAndroid();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The splash is the latest dialog; once it exists and is hidden, the first screen is in
        // place.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return controller;
    }

    /** Starts the server and the app with the data file's user stored, so it opens on the line list. */
    public static ActivityController<MainActivity> launchLoggedIn() throws IOException {
        startServer();
        // commit rather than apply, so the password is stored before the activity reads it; it
        // must match a user in the data file for the stored login to succeed.
        RuntimeEnvironment.getApplication().getSharedPreferences("customer", Context.MODE_PRIVATE)
                .edit().putString("password", "123456").commit();
        return launch(null);
    }

    /** Taps the line list's row showing that name, and waits until its line map or message shows. */
    public static void openLine(MainActivity activity, String name) {
        ListView list = activity.findViewById(R.id.list);
        // Only rows already laid out are searched; a name that matches no shown row clicks
        // nothing, and the wait below then times out.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
            }
        }
        // Either the line map has opened or the current screen shows its message.
        idleUntil(() -> screen(activity) instanceof Layout || screen(activity).findViewById(R.id.message).getVisibility() == View.VISIBLE);
        idle(400);
    }

    /** The shared map, as an open line map holds it. */
    public static MapLayout mapLayout(MainActivity activity) {
        // The MapLayout is the first child of map_layout.
        return (MapLayout) ((ViewGroup) screen(activity).findViewById(R.id.map_layout)).getChildAt(0);
    }

    /** Where the map shows a GPS position from the server. */
    public static LatLng gps(double latitude, double longitude) {
        // Converts from GPS to the coordinates the AMap map draws in, so positions from the server
        // can be compared with the map's.
        return new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(new LatLng(latitude, longitude)).convert();
    }

    /** Runs the main looper, in real and virtual time, until the condition holds; fails after 20 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is in real time: each round takes 50 ms of looper clock and 25 ms of sleep,
        // so 20 s allows about 800 rounds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(50);
        }
    }

    public static void idle(long millis) {
        // Looper time runs the posted tasks and timers; the real sleep, half as long (400 ms gives
        // 200 ms), lets other threads, such as HTTP calls to the server, answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis / 2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The topmost child of the content view: the screen a user sees. */
    public static View screen(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child is drawn on top; an empty content view gives null.
        return content.getChildAt(content.getChildCount() - 1);
    }

    public static void click(MainActivity activity, int id) {
        // performClick runs the listener even on a disabled view, which a touch would not.
        screen(activity).findViewById(id).performClick();
        idle(400);
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) screen(activity).findViewById(id)).getText().toString();
    }
}
