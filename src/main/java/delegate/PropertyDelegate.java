/*
 * Declares getValue, which yields a V given a receiver and KProperty.
 */
package delegate;

import kotlin.reflect.KProperty;

public interface PropertyDelegate <T, V> {

  V getValue(T thisRef, KProperty<?> property);

}
