/*
 * Offers overridable hooks for attaching a suppressed exception and creating a Random, reaching
 * Throwable's suppressed-exception methods through reflection looked up once in SuppressedMethods.
 */
package support

import java.lang.reflect.Method

import kotlin.random.Random

import random.PlatformRandom

open class ThrowableSupport {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When no matching method was found, the safe call skips and nothing is attached.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun newRandom(): Random = PlatformRandom()

    /** Reflective handles to the suppressed-exception methods of [Throwable], null where not available. */
    object SuppressedMethods {
        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            Throwable::class.java.methods.run {
                addSuppressedMethod = firstOrNull {
                    // Requires exactly one parameter, of type Throwable.
                    it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
                }
                getSuppressedMethod = firstOrNull { it.name == "getSuppressed" }
            }
        }
    }
}
