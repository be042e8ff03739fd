/*
 * Callback for QbSdk.initX5Environment, used when the browser core is not yet initialized. When
 * view initialization finishes it builds the WebView through createWebView, whatever the boolean
 * argument, and stores it in the static MainActivity.webView.
 */
package com.norlerel;

import android.app.Activity;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

class X5InitCallback implements QbSdk.PreInitCallback {
    final MainActivity mainActivity;
    final Activity activity;

    X5InitCallback(MainActivity mainActivity, Activity activity){
        this.mainActivity = mainActivity;
        this.activity = activity;
    }

    @Override
    public void onCoreInitFinished() {
        Log.d("MainActivity", "onCoreInitFinished");
    }

    @Override
    public void onViewInitFinished(boolean b) {
        Log.d("MainActivity", "onViewInitFinished");
        // This matches the path initWebView takes directly when the core is already initialized.
        MainActivity.webView = this.mainActivity.createWebView(this.activity);

    }
}
