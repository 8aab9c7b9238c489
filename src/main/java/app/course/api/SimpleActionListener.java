/*
 * Listener for a result-less action, signalling completion through onDone or failure through
 * onError.
 */
package app.course.api;

public interface SimpleActionListener {
    void onDone();

    void onError(Exception e);
}
