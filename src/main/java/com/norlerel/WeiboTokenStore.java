/*
 * Persists a Weibo SDK token in the "com_weibo_sdk_android" preferences file. loadToken builds a
 * new token object from the uid, access_token, refresh_token and expires_in entries. saveToken
 * writes the same four keys from the token, and clearToken empties the whole file. A null context
 * makes each method do nothing, and loadToken then returns null.
 */
package com.norlerel;

import android.content.Context;
import android.content.SharedPreferences;

public class WeiboTokenStore {
    public static com.sina.weibo.sdk.a.b loadToken(Context context) {

        com.sina.weibo.sdk.a.b token = null;
        if (context == null) {
            return token;
        }

        token = new com.sina.weibo.sdk.a.b();

        SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND);
        token.a(pref.getString("uid", ""));
        token.b(pref.getString("access_token", ""));
        token.c(pref.getString("refresh_token", ""));
        // Missing entries give empty strings and 0, so a never-saved token still yields an object
        // rather than null.
        token.a(pref.getLong("expires_in", 0));
        return token;
    }

    public static void saveToken(Context context, com.sina.weibo.sdk.a.b token) {
        // saveToken does nothing with a null context or a null token.
        if (context == null || token == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND).edit();
        editor.putString("uid", token.a());
        editor.putString("access_token", token.b());
        editor.putString("refresh_token", token.c());
        editor.putLong("expires_in", token.d());
        editor.commit();
    }

    public static void clearToken(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND).edit();
        editor.clear();
        editor.commit();
    }
}
