/*
 * Delivers a successful bridge result to the page. run loads "javascript:callback(json)", where
 * json is the code "ok" and resp result map from buildResponse serialized by JsonUriHelper; it is
 * posted to the WebView so the load happens on its thread.
 */
package com.norlerel;

import com.tencent.smtt.sdk.WebView;

class JsResultTask implements Runnable {
    final MainActivity.BridgeWebViewClient bridgeClient;
    final WebView webView;
    final String callback;
    final Object result;

    JsResultTask(MainActivity.BridgeWebViewClient bridgeClient, WebView webView, String callback, Object result) {
        this.bridgeClient = bridgeClient;
        this.webView = webView;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {

        this.webView.loadUrl(
                String.format("javascript:%s(%s)",
                        this.callback,
                        JsonUriHelper.toJson(this.bridgeClient.buildResponse("ok", this.result))
                )
        );
    }
}
