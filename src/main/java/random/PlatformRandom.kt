/*
 * Draws bits from one shared java.util.Random, keeping the top bitCount bits of each int.
 */
package random

import kotlin.random.Random

/**
 * A [Random] over java.util.Random, for any API level.
 */
class PlatformRandom : Random() {
    private val random = java.util.Random()

    override fun nextBits(bitCount: Int): Int = random.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
