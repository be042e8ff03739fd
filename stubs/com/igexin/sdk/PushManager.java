// Stand-in for the Getui push SDK's PushManager: the push service isn't rebuilt here.
// Push messages reach the app as broadcasts to HangjuBroadcastReceiver.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        Log.d("PushManager", "initialize " + context.getPackageName());
    }
}
