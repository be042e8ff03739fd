/*
 * Reports a failed bridge call to the page on the WebView's thread. It calls the named JavaScript
 * function with a JSON object whose code is "fail" and whose resp is the localized message of the
 * exception thrown inside the hook method, unwrapped from the reflective
 * InvocationTargetException.
 */
package com.norlerel;

import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.InvocationTargetException;

class JsErrorTask implements Runnable {
    final MainActivity.BridgeWebViewClient bridgeClient;
    final WebView webView;
    final String callback;
    final InvocationTargetException error;

    JsErrorTask(MainActivity.BridgeWebViewClient bridgeClient, WebView webView, String callback, InvocationTargetException e) {
        this.bridgeClient = bridgeClient;
        this.webView = webView;
        this.callback = callback;
        this.error = e;
    }

    @Override
    public void run() {
        this.webView.loadUrl(
                String.format("javascript:%s(%s)",
                        this.callback,
                        JsonUriHelper.toJson(this.bridgeClient.buildResponse("fail", this.error.getTargetException().getLocalizedMessage()))
                )
        );

    }
}
