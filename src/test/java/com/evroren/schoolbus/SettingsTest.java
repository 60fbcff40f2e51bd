/*
 * Robolectric tests of the settings screens and of switching the language, driving MainActivity
 * through TestSupport: click taps a view on the topmost screen and then idles 400 ms, and screen
 * returns the content view's last child. Tests that need a logged-in user start the local server
 * replacement through launchLoggedIn, and it stays up until the @After method stops it. A language
 * change shows up as the activity finishing. Each test then relaunches with the intent the
 * activity started, as a device would.
 */
package com.evroren.schoolbus;

import static com.evroren.schoolbus.TestSupport.click;
import static com.evroren.schoolbus.TestSupport.idleUntil;
import static com.evroren.schoolbus.TestSupport.launch;
import static com.evroren.schoolbus.TestSupport.launchLoggedIn;
import static com.evroren.schoolbus.TestSupport.screen;
import static com.evroren.schoolbus.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.evroren.schoolbus.view.my.LanguageView;
import com.evroren.schoolbus.view.my.SecurityView;
import com.evroren.schoolbus.view.my.SettingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * TestSupport holds the server in a static field, so stopping it after each test makes the
     * next launchLoggedIn start a new one with fresh line positions and request log; with no
     * server started this does nothing.
     */
    @After
    public void stopServer() {
        TestSupport.stopServer();
    }

    @Test
    public void settingsRowsWorkAgainAfterSecurityOrLanguageCloses() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        // R.id.setting is on the line list that launchLoggedIn opens on, so this opens the
        // settings screen.
        click(activity, R.id.setting);

        click(activity, R.id.account_and_security);
        assertTrue(screen(activity) instanceof SecurityView);
        click(activity, R.id.change_account);
        click(activity, R.id.modify_password);
        // Neither change_account nor modify_password replaces the security screen on top.
        assertTrue(screen(activity) instanceof SecurityView);
        click(activity, R.id.back);
        // Going back is not instant, so this polls every 50 ms, for up to 20 s, until settings is
        // on top again instead of relying on click's fixed 400 ms.
        idleUntil(() -> screen(activity) instanceof SettingView);

        click(activity, R.id.select_language);
        assertTrue(screen(activity) instanceof LanguageView);
        click(activity, R.id.back);
        idleUntil(() -> screen(activity) instanceof SettingView);

        // This is the point of the test: after both sub-screens have closed, a settings row still
        // opens its screen.
        click(activity, R.id.account_and_security);
        assertTrue(screen(activity) instanceof SecurityView);
    }

    @Test
    public void theLoginScreensLanguageButtonRestartsInEnglish() {
        // With nothing stored the app opens on the login screen; no login is tried, so no server
        // is started. The default texts are Chinese.
        MainActivity activity = launch(null).get();
        assertEquals("登录", text(activity, R.id.login));

        click(activity, R.id.language);

        // The language button ends this activity and starts a new one rather than changing the
        // texts in place.
        assertTrue(activity.isFinishing());
        // Relaunching with the intent the activity started plays the device's part in the restart.
        MainActivity restarted = launch(shadowOf(activity).getNextStartedActivity()).get();
        assertEquals("Log in", text(restarted, R.id.login));
    }

    @Test
    public void settingsLanguageMarksTheCurrentOneIgnoresItAndSwitchesToTheOther() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        click(activity, R.id.setting);
        click(activity, R.id.select_language);
        // The flag next to the current language, simplified Chinese at first, is visible and the
        // other is not; the id spellings are as they stand in the layout.
        assertEquals(View.VISIBLE, screen(activity).findViewById(R.id.simplified_chinese_falg).getVisibility());
        assertEquals(View.INVISIBLE, screen(activity).findViewById(R.id.english_falg).getVisibility());

        click(activity, R.id.simplified_chinese);
        // Tapping the language already in use does not restart the app.
        assertFalse(activity.isFinishing());
        click(activity, R.id.engish);

        assertTrue(activity.isFinishing());
        // The relaunch needs no new server: the one from launchLoggedIn keeps running until the
        // @After method, and the stored password logs in again.
        MainActivity restarted = launch(shadowOf(activity).getNextStartedActivity()).get();
        // After the restart the title shows the English school name.
        assertEquals("Experimental Primary School", text(restarted, R.id.title));
        click(restarted, R.id.about);
        WebView webView = screen(restarted).findViewById(R.id.webview);
        // The about page is picked by language, so English loads the _en asset.
        assertEquals("file:///android_asset/about_en.html", shadowOf(webView).getLastLoadedUrl());
    }
}
