/*
 * Holds one integer constant that serves as a resource id.
 */
package androidx.savedstate;

public final class a_2 {
    // Resource id.
    public static final int a = 2131363231;
}
