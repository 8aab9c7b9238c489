/*
 * Static, process-wide map from URL strings to weakly held bitmaps, so an entry does not keep its
 * bitmap alive. get returns null both for an unknown key and for a bitmap that has already been
 * collected.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class WeakBitmapCache {
    private static HashMap<String, WeakReference<Bitmap>> cache = new HashMap<String, WeakReference<Bitmap>>();

    public static void clear() {
        cache.clear();
    }

    public static Bitmap get(String key) {
        Bitmap bitmap = null;
        WeakReference<Bitmap> ref = cache.get(key);
        if (ref != null) {
            bitmap = ref.get();
        } else {
            cache.remove(key);
        }
        return bitmap;
    }

    public static void put(String url, Bitmap image) {
        cache.put(url, new WeakReference<Bitmap>(image));

    }
}
