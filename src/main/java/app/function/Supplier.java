/*
 * Supplies a value of type T on demand, taking no arguments.
 */
package app.function;

@FunctionalInterface
public interface Supplier<T> {

  T get();

}
