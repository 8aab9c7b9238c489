/*
 * A two-argument function that returns a result, usable as a lambda target.
 */
package app.function;

@FunctionalInterface
public interface BiFunction<T1, T2, R> {

  R apply(T1 t1, T2 t2);

}
