/*
 * Forwards every log call to android.util.Log under the caller's tag, appending the text of a data
 * map to debug and info messages.
 */
package com.calletro.util

import android.util.Log

/**
 * The app's logger. Everything goes through [Log]; a data map, where given, follows the message.
 */
object APLogger {

    /**
     * The logger whose debug and info also take a data map.
     */
    @JvmStatic
    fun getLogger(): APLogger = this

    @JvmStatic
    @JvmOverloads
    fun debug(tag: String, message: String, data: Map<String, Any?>? = null) {
        Log.d(tag, withData(message, data))
    }

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, message: String, data: Map<String, Any?>? = null) {
        Log.i(tag, withData(message, data))
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }

    /**
     * For message "start" and data mapOf("a" to 1) this gives "start {a=1}"; a null map leaves the
     * message unchanged.
     */
    private fun withData(message: String, data: Map<String, Any?>?) =
        if (data == null) message else "$message $data"
}
