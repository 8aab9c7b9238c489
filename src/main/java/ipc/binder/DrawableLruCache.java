package ipc.binder;

import android.graphics.drawable.Drawable;

import collection.MemoryCache;

public final class DrawableLruCache extends MemoryCache<Object, Drawable> {

    /**
     * The class is final and the constructor protected, so only code in this package can create
     * one.
     */
    protected DrawableLruCache() {
        super(0);
    }

}
