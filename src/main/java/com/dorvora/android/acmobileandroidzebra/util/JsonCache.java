/*
 * Holds a 1000-entry LRU map from strings to JSON objects; the enabled flag starts false and this
 * class offers no setter for it.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.util.LruCache;

import org.json.JSONObject;

public class JsonCache {
	private static LruCache<String, JSONObject> jsonCache = new LruCache<String, JSONObject>(1000);
	
	private static boolean cacheEnabled = false;

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}
	
	
}
