/*
 * Checks MainActivity's WebView setup, its splash handling, the cache mode when offline, back
 * navigation and console logging. Each test launches the activity through the shared helper.
 */
package com.norlerel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.tencent.smtt.sdk.WebSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {
    @Test
    public void launchLoadsBootUrlInSplashLayout() throws Exception {
        launch();
        // The WebView starts inside the splash layout and stays invisible until the page finishes
        // loading.
        assertSame(activity.findViewById(R.id.layout_splash), webView.getParent());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertTrue(webView.getWebViewClient() instanceof MainActivity.BridgeWebViewClient);
        assertTrue(webView.getWebChromeClient() instanceof FileChooserClient);
        assertEquals("http://localhost/", webView.getUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" HangJuAndroid(official)/1.0"));
        // While online, the cache mode must not prefer the cache.
        assertNotEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
        // The platform WebView behind the X5 one is reached through getView, so its file-access
        // settings can be read.
        android.webkit.WebSettings settings = ((android.webkit.WebView) webView.getView()).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void pageFinishedRemovesSplashAndShowsWebView() throws Exception {
        launch();
        pageFinished();
        // Page completion removes the splash view and sets the static pageReady flag.
        assertNull(activity.findViewById(R.id.splash));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(MainActivity.pageReady);
    }

    @Test
    public void offlineLoadsFromCache() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null network info makes the device look offline before launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }

    @Test
    public void backGoesBackInWebViewElseFinishes() throws Exception {
        launch();
        ShadowWebView shadow = shadowOf((android.webkit.WebView) webView.getView());
        // With history available, back calls goBack and leaves the activity running.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consoleMessageIsLoggedWithLineAndSource() throws Exception {
        launch();
        shadowOf((android.webkit.WebView) webView.getView()).getWebChromeClient().onConsoleMessage(
                new android.webkit.ConsoleMessage("hello", "app.js", 7, android.webkit.ConsoleMessage.MessageLevel.LOG));
        // The message is logged under the WebView tag as "message -- From line N of source".
        assertEquals("hello -- From line 7 of app.js", ShadowLog.getLogsForTag("WebView").get(0).msg);
    }
}
