// Stand-in for the build-channel reader, under its shrunk name:
// no channel is packed into this build, so it answers the caller's default.
package com.b.a.a;

import android.content.Context;

public class a_2 {
    public static String a(Context context, String defaultChannel) {
        return defaultChannel;
    }
}
