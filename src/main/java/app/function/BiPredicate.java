/*
 * A two-argument boolean test, usable as a lambda target.
 */
package app.function;

@FunctionalInterface
public interface BiPredicate<T1, T2> {

  boolean test(T1 t1, T2 t2);

}
