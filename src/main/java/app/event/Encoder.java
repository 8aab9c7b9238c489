/*
 * Declares a one-method conversion from a value of type T into a value of type U.
 */
package app.event;

public interface Encoder<T, U> {

  U apply(T someType);

}
