/*
 * Exposes one public static final int constant, viewId, for other code to read.
 */
package app.resources2;

public final class ResourceIds {
    public static final int viewId = 2131363229;
}
