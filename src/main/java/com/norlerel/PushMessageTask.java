/*
 * Hands one push message to the page on the WebView's thread. A client id goes to
 * jsbridge.registerPushMsg and a payload to jsbridge.handlePushMsg, with the message encoded as a
 * JSON string. It reads the static MainActivity.webView, so it relies on that view existing when
 * it runs.
 */
package com.norlerel;

import android.util.Log;

class PushMessageTask implements Runnable {
    final HangjuBroadcastReceiver receiver;
    final String message;
    final boolean register;

    PushMessageTask(HangjuBroadcastReceiver receiver, String message, boolean register) {
        this.receiver = receiver;
        this.message = message;
        this.register = register;
    }

    @Override
    public void run() {
        Log.d(
                "BroadcastReceiver",
                String.format("broadcast: %s, %s", this.message, this.register)
        );
        Log.d(
                "BroadcastReceiver",
                String.format("javascript:%s(%s)",
                        this.register?"jsbridge.registerPushMsg":"jsbridge.handlePushMsg",
                        this.message)
        );

        // The message is passed through toJson, so the page receives it as a quoted string, unlike
        // the raw text logged above.
        MainActivity.webView.loadUrl(
                String.format("javascript:%s(%s)",
                        this.register?"jsbridge.registerPushMsg":"jsbridge.handlePushMsg",
                        JsonUriHelper.toJson(this.message))
        );

    }
}
