/*
 * Completion callback: onSuccess when an action finishes, otherwise onError with the exception.
 */
package app.course.api;

public interface FinishCallback {
    void onSuccess();
    void onError(Exception e);
}
