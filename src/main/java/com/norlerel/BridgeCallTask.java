/*
 * Runs one asynchronous bridge call on a pool thread. It hands the stored query string, hook class
 * name and method name to invokeBridge, which performs the call and posts any JavaScript callback
 * itself. The returned value is only wrapped in an "ok" response and logged here.
 */
package com.norlerel;

import android.util.Log;

import com.tencent.smtt.sdk.WebView;

class BridgeCallTask implements Runnable {

    final MainActivity.BridgeWebViewClient bridgeClient;
    final String params;
    final String hookClass;
    final String hookMethod;
    final WebView webView;

    BridgeCallTask(MainActivity.BridgeWebViewClient bridgeClient, String params, String hookClass, String hookMethod, WebView webView) {
        this.bridgeClient = bridgeClient;
        this.params = params;
        this.hookClass = hookClass;
        this.hookMethod = hookMethod;
        this.webView = webView;
    }

    @Override
    public void run() {
        Object result = this.bridgeClient.invokeBridge(
                this.params,
                this.hookClass,
                this.hookMethod,
                this.webView
        );
        Log.d("bridge", String.format("Result: %s", this.bridgeClient.buildResponse("ok", result)));

    }
}
