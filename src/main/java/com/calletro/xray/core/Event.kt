package com.calletro.xray.core

/**
 * A logged entry: its android.util.Log level, tag, message and time.
 */
data class Event(
    val level: Int,
    val tag: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis()
)
