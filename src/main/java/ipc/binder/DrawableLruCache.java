/*
 * Declares an LruCache of Drawable values keyed by any object.
 */
package ipc.binder;

import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

public final class DrawableLruCache extends LruCache<Object, Drawable> {

    protected DrawableLruCache() {
        super(0);
    }

}
