/*
 * Saves a token through WeiboTokenStore, loads it back with every field intact, then checks that
 * clearing leaves the store's preferences empty.
 */
package com.norlerel;

import static org.junit.Assert.*;

import android.content.Context;

import com.sina.weibo.sdk.a.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeiboTokenStoreTest {
    @Test
    public void savedTokenLoadsBackUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        b token = new b();
        // The setters fill uid, token, refresh token and expiry in turn.
        token.a("uid1");
        token.b("access");
        token.c("refresh");
        token.a(1234567L);
        WeiboTokenStore.saveToken(context, token);
        b loaded = WeiboTokenStore.loadToken(context);
        assertEquals("uid1 access refresh 1234567", loaded.a() + " " + loaded.b() + " " + loaded.c() + " " + loaded.d());
        WeiboTokenStore.clearToken(context);
        // The store keeps its fields in the com_weibo_sdk_android preferences file.
        assertTrue(context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
