/*
 * Classifies the device from the system configuration's UI mode and smallest screen width.
 */
package com.calletro.util

import android.content.res.Configuration
import android.content.res.Resources

/**
 * What kind of device this is, read from the device configuration.
 */
object OSUtil {
    private val configuration: Configuration
        get() = Resources.getSystem().configuration

    @JvmStatic
    fun isTv(): Boolean =
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    @JvmStatic
    fun isTablet(): Boolean = configuration.smallestScreenWidthDp >= 600
}
