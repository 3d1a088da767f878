/*
 * Hands out one shared in-memory cookie store; the class lock makes concurrent first calls get the
 * same instance.
 */
package com.draratia.android.common.util;

import android.content.Context;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class DefaultCookieStore {
    private static CookieStore store = null;

    /**
     * One store for the whole process, made on the first call.
     */
    public static synchronized CookieStore getSingleStore(Context context, String versionName, String appName) {
        if (store == null) {
            store = new BasicCookieStore();
        }
        return store;
    }
}
