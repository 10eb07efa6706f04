/*
 * Stand-in: cloudant-sync-datastore-core 2.0.0 builds com.cloudant.http.interceptors.CookieInterceptor
 * (for a replication URL with user:password@), a name that only cloudant-http 2.7.0 has; the
 * cloudant-http served here with SSLCustomizerInterceptor (2.8.0, which fedlib/Replication imports)
 * keeps the class under internal.interceptors. This hands on to that served class.
 */
package com.cloudant.http.interceptors;

public class CookieInterceptor extends com.cloudant.http.internal.interceptors.CookieInterceptor {

    public CookieInterceptor(String username, String password, String baseURL) {
        super(username, password, baseURL);
    }
}
