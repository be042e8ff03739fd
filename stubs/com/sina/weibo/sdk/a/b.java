// Stand-in for the Weibo SDK's access token, under its shrunk name:
// uid (a), token (b), refresh token (c) and expiry (a(long) / d()).
package com.sina.weibo.sdk.a;

public class b {
    private String uid = "";
    private String token = "";
    private String refreshToken = "";
    private long expiresTime;

    public String a() {
        return uid;
    }

    public void a(String uid) {
        this.uid = uid;
    }

    public String b() {
        return token;
    }

    public void b(String token) {
        this.token = token;
    }

    public String c() {
        return refreshToken;
    }

    public void c(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long d() {
        return expiresTime;
    }

    public void a(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
