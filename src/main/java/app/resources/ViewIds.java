/*
 * Three public static int constants named for a dialog's title, body and button.
 */
package app.resources;

public final class ViewIds {
    public ViewIds() {
    }

    public static final int dialogTitleId = 2131362331;
    public static final int dialogBodyId = 2131362951;
    public static final int dialogButtonId = 2131363234;
}
