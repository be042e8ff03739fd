/*
 * Receives push broadcasts and forwards them to the page. onReceive reads the integer "action"
 * extra: 10001 carries a byte payload decoded as text, 10002 carries a client id, and other values
 * are ignored. dispatchMessage posts a PushMessageTask to the shared static WebView once
 * MainActivity reports the page ready. Otherwise it schedules a RetryBroadcastTask that calls
 * dispatchMessage again after 100 ms, repeating for as long as pageReady stays false.
 */
package com.norlerel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HangjuBroadcastReceiver extends BroadcastReceiver {
    /**
     * One-thread scheduler owned by this receiver instance; it only runs the delayed retries.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);


    @Override
    public IBinder peekService(Context myContext, Intent service) {

        return super.peekService(myContext, service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        Bundle bundle = intent.getExtras();
        Log.d("BroadcastReceiver", Integer.toString(bundle.getInt("action")));
        switch (bundle.getInt("action")) {

            case 10001:
                // 获取透传（payload）数据
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                byte[] payload = bundle.getByteArray("payload");

                if (payload != null) {
                    // Decoded with the platform default charset.
                    String data = new String(payload);
                    dispatchMessage(data, false);

                }

                break;

            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                dispatchMessage(cid, true);

                break;

            default:
                break;
        }
    }

    final void dispatchMessage(String data, boolean register) {
        // A true flag posts the message to the WebView's thread, because the page must only be
        // touched there.
        if(MainActivity.pageReady) {
            MainActivity.webView.post(
                    new PushMessageTask(this, data, register)
            );
        } else {
            // Page not ready yet: retry later
            scheduler.schedule(
                    new RetryBroadcastTask(this, data, register),
                    100, TimeUnit.MILLISECONDS
            );
        }
    }
}
