/*
 * Unboxes an Integer passed as Object to a long, for mapToLong summation.
 */
package app.lecturelist;

import java.util.function.ToLongFunction;

public final class IntToLongConverter implements ToLongFunction<Object> {
    @Override public final long applyAsLong(Object height) {
        return (int) height;
    }
}
