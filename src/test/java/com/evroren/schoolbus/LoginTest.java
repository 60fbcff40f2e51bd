/*
 * Tests login against the test server, which starts before each test and stops after it: a stored
 * password logs in at start, a good login stores the password, a wrong password or an unreachable
 * server shows its error and stores nothing, and log-off clears the password and restarts on the
 * login screen. The tests read and write the "customer" preferences directly to set up and check
 * the stored password.
 */
package com.evroren.schoolbus;

import static com.evroren.schoolbus.TestSupport.click;
import static com.evroren.schoolbus.TestSupport.idleUntil;
import static com.evroren.schoolbus.TestSupport.launch;
import static com.evroren.schoolbus.TestSupport.screen;
import static com.evroren.schoolbus.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.evroren.schoolbus.view.login.LoginLayout;
import com.evroren.schoolbus.view.other.LoadingLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The same preferences the app keeps the password in under "password"; tests write it before
     * launch and read it afterwards.
     */
    private final SharedPreferences customer = RuntimeEnvironment.getApplication().getSharedPreferences("customer", Context.MODE_PRIVATE);

    @Before
    public void startServer() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void stopServer() {
        TestSupport.stopServer();
    }

    @Test
    public void aStoredPasswordLogsInAtStart() {
        customer.edit().putString("password", "123456").commit();

        MainActivity activity = launch(null).get();

        // The school title shows with no input, so the stored password alone replaced the login
        // screen.
        assertEquals("实验小学", text(activity, R.id.title));
    }

    @Test
    public void loginStoresThePasswordAndReplacesTheLoginScreen() {
        MainActivity activity = launch(null).get();

        assertEquals("", customer.getString("password", ""));
        ((EditText) screen(activity).findViewById(R.id.password)).setText("123456");
        click(activity, R.id.login);
        // Waits until neither the login screen nor the loading overlay is on top before checking
        // what was stored.
        idleUntil(() -> !(screen(activity) instanceof LoginLayout || screen(activity) instanceof LoadingLayout));

        assertEquals("123456", customer.getString("password", ""));
        assertEquals("实验小学", text(activity, R.id.title));
    }

    @Test
    public void aWrongPasswordOrNoServerShowsItsError() {
        MainActivity activity = launch(null).get();

        ((EditText) screen(activity).findViewById(R.id.password)).setText("000000");
        click(activity, R.id.login);
        idleUntil(() -> text(activity, R.id.message).equals(activity.getString(R.string.login_user_password_error)));

        // With the server stopped the same button gives a network error instead, and the screen
        // returns to login each time.
        TestSupport.stopServer();
        idleUntil(() -> screen(activity) instanceof LoginLayout);
        click(activity, R.id.login);
        idleUntil(() -> text(activity, R.id.message).equals(activity.getString(R.string.network_error)));
        idleUntil(() -> screen(activity) instanceof LoginLayout);
        // Neither failure may store a password.
        assertEquals("", customer.getString("password", ""));
    }

    @Test
    public void logOffClearsThePasswordAndRestartsToTheLoginScreen() {
        customer.edit().putString("password", "123456").commit();
        MainActivity activity = launch(null).get();

        click(activity, R.id.my_button);
        click(activity, R.id.setting);
        click(activity, R.id.account_and_security);
        assertEquals("13000000000", text(activity, R.id.phone));
        // Log-off must clear the stored password and finish the activity; the intent it starts is
        // launched to check that the new activity opens on an empty login screen.
        click(activity, R.id.logoff);

        assertEquals("", customer.getString("password", ""));
        assertTrue(activity.isFinishing());
        MainActivity restarted = launch(shadowOf(activity).getNextStartedActivity()).get();
        assertTrue(screen(restarted) instanceof LoginLayout);
        assertEquals("", text(restarted, R.id.password));
    }
}
