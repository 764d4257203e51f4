/*
 * Picks a Random implementation by API level: PlatformRandom from Android N up, otherwise whatever
 * the superclass supplies. The version check reads this class's own Build object, which repeats
 * the reflective SDK_INT lookup and likewise treats an unknown version as new enough.
 */
package app.random

import android.os.Build.VERSION_CODES
import app.exceptions.ThrowableCompat
import kotlin.random.Random
import platform.PlatformRandom

internal open class ApiAwareRandom : ThrowableCompat() {
    private fun isApiLevelAtLeast(api: Int): Boolean {
        return Build.SDK_INT == null || Build.SDK_INT >= api
    }

    override fun newRandom(): Random {
        return if (isApiLevelAtLeast(VERSION_CODES.N)) {
            PlatformRandom()
        } else {
            super.newRandom()
        }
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
