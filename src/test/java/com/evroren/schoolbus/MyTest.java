/*
 * Tests the "my" tab: each row opens its screen and back closes it, the about page follows the
 * language, updating the version enqueues one download, and a suggestion either reaches the server
 * and closes its screen or shows a network error. Every test stops the server afterwards.
 */
package com.evroren.schoolbus;

import static com.evroren.schoolbus.TestSupport.click;
import static com.evroren.schoolbus.TestSupport.idleUntil;
import static com.evroren.schoolbus.TestSupport.launchLoggedIn;
import static com.evroren.schoolbus.TestSupport.screen;
import static com.evroren.schoolbus.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import com.evroren.schoolbus.stubs.SchoolBusServer;
import com.evroren.schoolbus.view.my.AboutView;
import com.evroren.schoolbus.view.my.AnnouncementView;
import com.evroren.schoolbus.view.my.SettingView;
import com.evroren.schoolbus.view.my.SuggestionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyTest {
    @After
    public void stopServer() {
        TestSupport.stopServer();
    }

    @Test
    public void eachRowOpensItsScreenAndBackClosesIt() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        click(activity, R.id.my_button);

        // rows and screens are parallel arrays: the row at index i must open exactly the class at
        // index i, compared by class rather than instanceof.
        int[] rows = {R.id.suggestion, R.id.announcement, R.id.about, R.id.setting};
        Class<?>[] screens = {SuggestionView.class, AnnouncementView.class, AboutView.class, SettingView.class};
        for (int i = 0; i < rows.length; i++) {
            click(activity, rows[i]);
            assertEquals(screens[i], screen(activity).getClass());
            click(activity, R.id.back);
            // main_group reappearing means the screen has closed, before the next row is clicked.
            idleUntil(() -> screen(activity).findViewById(R.id.main_group) != null);
        }
    }

    @Test
    public void aboutLoadsThePageOfTheLanguage() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        click(activity, R.id.about);

        WebView webView = screen(activity).findViewById(R.id.webview);
        // With no language stored, the page expected is the zh_cn asset.
        assertEquals("file:///android_asset/about_zh_cn.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void updateVersionEnqueuesAWifiOnlyDownloadIntoTheAppsDownloads() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        click(activity, R.id.update_version);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request must be enqueued, limited to Wi-Fi and saved as sample-schoolbus.apk
        // in the app's external Downloads folder.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "sample-schoolbus.apk");
        assertEquals(apk.getAbsolutePath(), shadowOf(request).getDestination().getPath());
    }

    @Test
    public void aSuggestionReachesTheServerAndClosesOrShowsANetworkError() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        click(activity, R.id.suggestion);
        EditText content = screen(activity).findViewById(R.id.content);

        assertEquals("还可输入200字", text(activity, R.id.words));
        assertFalse(screen(activity).findViewById(R.id.submit).isEnabled());
        content.setText("More buses");
        // "More buses" has 10 characters, so the counter drops from 200 to 190.
        assertEquals("还可输入190字", text(activity, R.id.words));

        // With the server stopped the submit shows a network error and the suggestion screen stays
        // open with its text.
        TestSupport.stopServer();
        click(activity, R.id.submit);
        idleUntil(() -> text(activity, R.id.message).equals(activity.getString(R.string.network_error)));
        idleUntil(() -> screen(activity) instanceof SuggestionView);

        // Once the server is back the same text is sent, the screen closes and the request body
        // matches exactly, keys in alphabetical order.
        SchoolBusServer server = TestSupport.startServer();
        click(activity, R.id.submit);
        idleUntil(() -> text(activity, R.id.message).equals(activity.getString(R.string.suggest_success)));
        idleUntil(() -> screen(activity).findViewById(R.id.main_group) != null);
        assertTrue(server.requests().contains("suggest {\"content\":\"More buses\",\"lang\":\"0\",\"phone\":\"13000000000\"}"));
    }
}
