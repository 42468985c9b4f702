/*
 * Defines one method that returns a value, given the receiving object and the Kotlin reflection
 * metadata of the property being read.
 */
package app.property;

import kotlin.reflect.KProperty;

public interface PropertyDelegate {
    Object getValue(Object thisRef, KProperty property);
}
