/*
 * Draws bits from the current thread's ThreadLocalRandom, so threads never share one generator
 * state.
 */
package platform

import java.util.concurrent.ThreadLocalRandom
import kotlin.random.Random

/**
 * A [Random] over [ThreadLocalRandom], for API 24 and up.
 */
class PlatformRandom : Random() {
    override fun nextBits(bitCount: Int): Int =
        ThreadLocalRandom.current().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
