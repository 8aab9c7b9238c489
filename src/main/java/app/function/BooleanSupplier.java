/*
 * Supplies a boolean on demand with no arguments, usable as a lambda target.
 */
package app.function;

@FunctionalInterface
public interface BooleanSupplier {
  boolean getAsBoolean();
}
