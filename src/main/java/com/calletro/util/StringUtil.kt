/*
 * Reads a flag from a configuration value; null and any other value give false.
 */
package com.calletro.util

object StringUtil {
    /**
     * True for true or "true" in any case, the forms that configurations give a flag in.
     */
    @JvmStatic
    fun booleanValue(value: Any?): Boolean = value?.toString().equals("true", ignoreCase = true)
}
