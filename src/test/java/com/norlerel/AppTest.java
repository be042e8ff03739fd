package com.norlerel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.smtt.sdk.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity as the host does and waits for its X5 WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity activity;
    WebView webView;

    void launch() throws InterruptedException {
        MainActivity.webView = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 500 && MainActivity.webView == null; i++) {
            idle();
        }
        webView = MainActivity.webView;
    }

    void pageFinished() {
        webView.getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    /** Runs the main looper until the WebView loads a URL that starts with prefix. */
    String awaitUrl(String prefix) throws InterruptedException {
        for (int i = 0; i < 250 && !webView.getUrl().startsWith(prefix); i++) {
            idle();
        }
        return webView.getUrl();
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
