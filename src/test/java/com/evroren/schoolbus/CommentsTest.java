package com.evroren.schoolbus;

import static com.evroren.schoolbus.TestSupport.click;
import static com.evroren.schoolbus.TestSupport.idleUntil;
import static com.evroren.schoolbus.TestSupport.launchLoggedIn;
import static com.evroren.schoolbus.TestSupport.openLine;
import static com.evroren.schoolbus.TestSupport.screen;
import static com.evroren.schoolbus.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.evroren.schoolbus.stubs.SchoolBusServer;
import com.evroren.schoolbus.view.line.CommentsView;
import com.evroren.schoolbus.view.line.LineMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /**
     * The five environment stars in on-screen order; stars() reads them in this order.
     */
    private static final int[] ENVIRONMENT = {R.id.bus_environment_star_1, R.id.bus_environment_star_2,
            R.id.bus_environment_star_3, R.id.bus_environment_star_4, R.id.bus_environment_star_5};

    @After
    public void stopServer() {
        TestSupport.stopServer();
    }

    @Test
    public void starsCheckUpToTheOneClickedAndStarOneAgainClearsTheRow() throws Exception {
        MainActivity activity = openComments();

        // Clicking star 3 checks stars 1 to 3; clicking star 1 then unchecks the stars above it,
        // and clicking star 1 again while it is the only one checked clears the whole row.
        click(activity, R.id.bus_environment_star_3);
        assertEquals("11100", stars(activity));
        click(activity, R.id.bus_environment_star_1);
        assertEquals("10000", stars(activity));
        click(activity, R.id.bus_environment_star_1);
        assertEquals("00000", stars(activity));
    }

    @Test
    public void theCounterCountsDownAndSubmitNeedsText() throws Exception {
        MainActivity activity = openComments();
        EditText content = screen(activity).findViewById(R.id.content);

        // The counter starts at 200 and drops by the text length: "Good" has 4 characters, so it
        // reads 196. Submit is enabled only while the content has text.
        assertEquals("还可输入200字", text(activity, R.id.words));
        assertFalse(screen(activity).findViewById(R.id.submit).isEnabled());
        content.setText("Good");
        assertEquals("还可输入196字", text(activity, R.id.words));
        assertTrue(screen(activity).findViewById(R.id.submit).isEnabled());
        content.setText("");
        assertFalse(screen(activity).findViewById(R.id.submit).isEnabled());
    }

    @Test
    public void aCommentReachesTheServerWithAllItsFieldsAndCloses() throws Exception {
        MainActivity activity = openComments();
        SchoolBusServer server = TestSupport.startServer();

        click(activity, R.id.bus_environment_star_4);
        click(activity, R.id.bus_arrival_time_star_2);
        click(activity, R.id.driver_service_quality_star_5);
        ((EditText) screen(activity).findViewById(R.id.content)).setText("Clean bus");
        click(activity, R.id.submit);
        // Waits first for the success message and then for the line map, so the comments screen
        // must close after a successful send.
        idleUntil(() -> text(activity, R.id.message).equals(activity.getString(R.string.comment_success)));
        idleUntil(() -> screen(activity) instanceof LineMapView);

        // The request is matched as a whole string: keys in alphabetical order and every value as
        // a string, so stars 4, 2 and 5 go out as "4", "2" and "5" under their own keys, and any
        // change of order or value type fails the match.
        assertTrue(server.requests().contains("comment {\"bus_arrive_time\":\"2\",\"bus_environment\":\"4\","
                + "\"content\":\"Clean bus\",\"lang\":\"0\",\"line\":\"Line 2\",\"phone\":\"13000000000\","
                + "\"school\":\"1\",\"service_quality\":\"5\"}"));
    }

    @Test
    public void withNoServerANetworkErrorShowsAndTheScreenStaysUsable() throws Exception {
        MainActivity activity = openComments();
        ((EditText) screen(activity).findViewById(R.id.content)).setText("Late");
        // The server is stopped only after the screen has opened, so just the submit meets the
        // network failure.
        TestSupport.stopServer();

        click(activity, R.id.submit);
        idleUntil(() -> text(activity, R.id.message).equals(activity.getString(R.string.network_error)));
        // After the error the comments screen stays with its text, so a second submit once the
        // server is back sends a comment request.
        idleUntil(() -> screen(activity) instanceof CommentsView);

        SchoolBusServer server = TestSupport.startServer();
        click(activity, R.id.submit);
        idleUntil(() -> server.requests().stream().anyMatch(request -> request.startsWith("comment ")));
    }

    private static MainActivity openComments() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        openLine(activity, "Line 2");
        click(activity, R.id.comments);
        return activity;
    }

    /**
     * A checked star adds 1 and an unchecked one adds 0, so stars 1 to 3 checked give "11100".
     */
    private static String stars(MainActivity activity) {
        StringBuilder stars = new StringBuilder();
        for (int id : ENVIRONMENT) {
            stars.append(((CheckBox) screen(activity).findViewById(id)).isChecked() ? 1 : 0);
        }
        return stars.toString();
    }
}
