/*
 * Callback for an action with no result: onDone on completion, onError with the exception.
 */
package app.course.api;

public interface SimpleActionCallback {
    void onDone();
    void onError(Exception exception);
}
