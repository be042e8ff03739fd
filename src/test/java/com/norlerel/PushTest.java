/*
 * Sends push broadcasts to the running activity and checks that they reach the page as javascript:
 * calls on jsbridge. A message that arrives before the page has finished is held until it has.
 */
package com.norlerel;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

public class PushTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        launch();
    }

    void push(int action, String key, Object value) throws Exception {
        Intent intent = new Intent("com.igexin.sdk.action.norlerel").putExtra("action", action);
        // The casts pick the String or the byte[] overload of putExtra.
        intent.putExtra(key, value instanceof String ? (String) value : (byte[]) value);
        activity.sendBroadcast(intent);
        idle();
    }

    @Test
    public void payloadAndClientIdReachPage() throws Exception {
        pageFinished();
        push(10001, "payload", "{\"n\":1}".getBytes());
        // The payload bytes are decoded and passed as a quoted JS string, with inner quotes
        // escaped.
        assertEquals("javascript:jsbridge.handlePushMsg(\"{\\\"n\\\":1}\")", awaitUrl("javascript:jsbridge.handle"));
        push(10002, "clientid", "cid7");
        assertEquals("javascript:jsbridge.registerPushMsg(\"cid7\")", awaitUrl("javascript:jsbridge.register"));
    }

    @Test
    public void messageBeforePageReadyIsDeliveredOnceReady() throws Exception {
        push(10002, "clientid", "cid7");
        // Before the page has finished, the push does not change the loaded URL.
        assertEquals("http://localhost/", webView.getUrl());
        pageFinished();
        assertEquals("javascript:jsbridge.registerPushMsg(\"cid7\")", awaitUrl("javascript:"));
    }
}
