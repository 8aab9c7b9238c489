/*
 * Holds one dimension resource ID as a compile-time int constant.
 */
package ui.dimenids;

/** Resource ID. */
public final class DimenResourceIds {

  public static final int dimenRes = 2130969337;
}
