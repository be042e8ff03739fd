// Stand-in for the support library's permission check, under its shrunk name;
// it hands on to the real ContextCompat.
package android.support.v4.content;

import android.content.Context;

public class a_2 {
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
