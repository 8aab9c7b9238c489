/*
 * Declares a one-method callback that receives a CallbackResult on completion.
 */
package app.callback;

public interface Callback {

    public void onComplete(CallbackResult res);
}
