/*
 * Holds two color resource IDs as compile-time int constants.
 */
package ui.colorids;

/** Resource IDs. */
public final class ColorResourceIds {

  public static final int primaryColorRes = 2131099716;

  public static final int accentColorRes = 2131099717;
}
