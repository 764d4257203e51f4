/*
 * Records a suppressed exception on a cause, using the platform's Throwable.addSuppressed when the
 * runtime reports KitKat or newer and the ThrowableSupport implementation otherwise. The nested
 * Build object reads SDK_INT once, by reflection. A value that can't be read, isn't an Int or
 * isn't positive becomes null.
 */
package app.exceptions

import android.os.Build.VERSION_CODES
import support.ThrowableSupport

internal open class ThrowableCompat : ThrowableSupport() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isApiLevelAtLeast(VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    private fun isApiLevelAtLeast(sdk: Int): Boolean {
        // An unknown (null) version counts as new enough, so the platform call is used.
        return Build.SDK_INT == null || Build.SDK_INT >= sdk
    }

    object Build {
        val SDK_INT: Int?

        init {
            var defaultSdkInt: Int? = null
            try {
                val field = Class.forName("android.os.Build\$VERSION").getField("SDK_INT")
                val sdkInt = field[null] as? Int
                defaultSdkInt = sdkInt?.takeIf { it > 0 }
            } catch (e: Throwable) {
                // The SDK version could not be read; it stays unknown.
            }

            SDK_INT = defaultSdkInt
        }
    }
}
