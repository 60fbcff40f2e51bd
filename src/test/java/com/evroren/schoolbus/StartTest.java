/*
 * Robolectric tests of a cold start with nothing stored, checking what shows after the splash
 * dialog and how the app handles a configuration change. Neither test logs in, so no server is
 * started and no cleanup is needed.
 */
package com.evroren.schoolbus;

import static com.evroren.schoolbus.TestSupport.idleUntil;
import static com.evroren.schoolbus.TestSupport.launch;
import static com.evroren.schoolbus.TestSupport.screen;
import static com.evroren.schoolbus.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evroren.schoolbus.view.login.LoginLayout;
import com.evroren.schoolbus.view.other.SplashDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withNothingStoredTheLoginScreenShowsAfterTheSplash() {
        // Wall-clock time is measured because launch idles until the splash is dismissed, and its
        // idling sleeps in real time alongside the looper's virtual time.
        long start = System.currentTimeMillis();
        MainActivity activity = launch(null).get();

        // The latest dialog shown during the start must be the splash.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SplashDialog);
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertTrue(screen(activity) instanceof LoginLayout);
        assertEquals("13000000000", text(activity, R.id.username));
        assertEquals("", text(activity, R.id.password));
        // With the password field empty the login button is disabled.
        assertFalse(screen(activity).findViewById(R.id.login).isEnabled());
    }

    @Test
    public void aConfigurationChangeRecreatesTheAppInsteadOfEndingItsProcess() {
        ActivityController<MainActivity> controller = launch(null);

        // recreate destroys and rebuilds the activity the way a configuration change does.
        controller.recreate();
        // The rebuilt activity reaches the login screen again only after some idling, so this
        // polls rather than checking at once.
        idleUntil(() -> screen(controller.get()) instanceof LoginLayout);
        // The activity is still running, so the app did not end itself on the recreate.
        assertFalse(controller.get().isFinishing());
    }
}
