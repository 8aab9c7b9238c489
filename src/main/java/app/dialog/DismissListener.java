package app.dialog;

/**
 * Interface definition for a callback to be invoked when a dialog action is done.
 */
public interface DismissListener {
    /**
     * ErrorDialogFragment calls this 500 ms after it is dismissed or cancelled.
     */
    void onDismiss();
}
