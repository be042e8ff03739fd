package com.norlerel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.norlerel.hook.Picker;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebViewClient;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class BridgeTest extends AppTest {
    WebViewClient client;

    @Before
    public void setUp() throws Exception {
        launch();
        client = webView.getWebViewClient();
    }

    /** Makes an async bridge call with callback cb and returns what the page gets. */
    String call(String cb, String hook, String params) throws Exception {
        client.shouldInterceptRequest(webView, "bridge://" + hook + "?callback=" + cb + "&" + params);
        return pageGets(cb);
    }

    String pageGets(String cb) throws Exception {
        String url = awaitUrl("javascript:" + cb + "(");
        // This drops the "javascript:" prefix (11 characters), the callback name and "(" from the
        // front, and ")" from the end. For "javascript:cb({...})", that is substring(14, length -
        // 1), leaving only the JSON argument.
        return url.substring(cb.length() + 12, url.length() - 1);
    }

    static void assertJson(String expected, String actual) {
        // Comparing parsed trees ignores whitespace and key order. The lenient parser also accepts
        // the single-quoted expected strings.
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(actual));
    }

    @Test
    public void asyncCallPostsHookResult() throws Exception {
        // %20 is decoded to a space, and each parameter value arrives as a string.
        assertJson("{'code':'ok','resp':{'a':'1','b':'x y'}}", call("cb", "Echo/echo", "a=1&b=x%20y"));
    }

    @Test
    public void asyncCallPostsHookFailure() throws Exception {
        // The hook's exception message becomes resp, with code fail.
        assertJson("{'code':'fail','resp':'no v'}", call("cb", "Echo/fail", "k=v"));
    }

    @Test
    public void unknownHookIsLoggedAndPostsNothing() throws Exception {
        // An unknown class or method is only logged under the bridge tag. No callback runs, so the
        // page stays on the boot URL.
        client.shouldInterceptRequest(webView, "sbridge://Nope/echo?callback=cb");
        client.shouldInterceptRequest(webView, "sbridge://Echo/nope?callback=cb");
        idle();
        assertEquals("http://localhost/", webView.getUrl());
        String logs = ShadowLog.getLogsForTag("bridge").toString();
        assertTrue(logs.contains("Class NotFound") && logs.contains("Method NotFound"));
    }

    @Test
    public void syncCallAnswersRequest() throws Exception {
        // Without a callback parameter, the result comes back as the body of the intercepted
        // response.
        WebResourceResponse response = client.shouldInterceptRequest(webView, "sbridge://Echo/echo?k=v");
        assertJson("{'code':'ok','resp':{'k':'v'}}", IOUtils.toString(response.getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void activityHookResultReachesPage() throws Exception {
        // Each case pairs the picker's returned data with what the page should see. JSON object
        // text arrives as an object, plain text arrives as a string, and a cancelled result with
        // null data arrives as null.
        String[][] cases = {
                {"{\"picked\":\"a\"}", "{'picked':'a'}"},
                {"plain text", "'plain text'"},
                {null, "null"}};
        ShadowActivity shadow = shadowOf(activity);
        for (int n = 0; n < cases.length; n++) {
            String[] c = cases[n];
            String cb = "cb" + n;
            client.shouldInterceptRequest(webView, "bridge://Picker/pick?callback=" + cb + "&k=v");
            ShadowActivity.IntentForResult request = null;
            // The start is not immediate, so this polls for up to 250 idle rounds.
            for (int i = 0; i < 250 && request == null; i++) {
                idle();
                request = shadow.getNextStartedActivityForResult();
            }
            assertEquals(54321, request.requestCode);
            Intent started = request.intent;
            assertEquals(Picker.class.getName(), started.getComponent().getClassName());
            // The call's query parameters travel to the started activity as a serializable map
            // extra.
            assertEquals(Collections.singletonMap("k", "v"), started.getSerializableExtra("params"));
            shadow.receiveResult(started, c[0] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    new Intent().putExtra(MainActivity.DATA_RESULT_KEY, c[0]));
            assertJson("{'code':'ok','resp':" + c[1] + "}", pageGets(cb));
        }
    }
}
