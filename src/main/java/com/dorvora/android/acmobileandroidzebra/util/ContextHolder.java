/*
 * Holds one Context weakly for static string-resource lookups, without keeping that Context alive.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContextHolder {
    private static WeakReference<Context> contextRef;

    private static Context getContext() {
        return contextRef.get();
    }

    public static String getStringResource(int id) {
        Context c = getContext();
        // Null once the held Context has been collected.
        if (c==null) return null;
        return c.getString(id);
    }

    public static void setContext(Context c) {
        // Only the first call stores a Context; later calls are ignored.
        if (contextRef==null) {
            contextRef = new WeakReference<>(c);
        }
    }
}
