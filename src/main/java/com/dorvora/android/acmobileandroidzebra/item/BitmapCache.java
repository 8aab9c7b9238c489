/*
 * Offers two separate bitmap stores: a process-wide static map keyed by string with no size bound,
 * and a factory for LRU caches bounded by the total bytes of their bitmaps.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.util.HashMap;

public class BitmapCache {

  /**
   * Shared by every caller in the process, and entries stay until clearBitmaps empties the whole
   * map.
   */
  private static HashMap<String,Bitmap> bitmaps = new HashMap<String,Bitmap>();

  public static void clearBitmaps() { bitmaps.clear(); }
  public static Bitmap get(String key) { return bitmaps.get(key); }
  public static void put(String key, Bitmap bitmap) { bitmaps.put(key, bitmap); }


  public static LruCache<String, Bitmap> createMemoryCache() {
    // Example: a 268435456-byte heap limit gives a capacity of 26843545 bytes, which the sizeOf
    // override below spends per bitmap.
    int maxMemory = (int) Runtime.getRuntime().maxMemory();
    // Uses a tenth of the maximum heap
    int cacheSize = maxMemory / 10;
    LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap value) {
        // Measures entries by bitmap byte size rather than by count
        return value.getByteCount();
      }
    };
    return memCache;
  }

}
