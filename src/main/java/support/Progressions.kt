package support

/**
 * Returns the last element of the progression from [start] to [end] with the given [step].
 */
internal fun getProgressionLastElement(start: Int, end: Int, step: Int): Int = when {
    // For example, start 1, end 10, step 4 gives 10 - 1 = 9, the last of 1, 5, 9.
    step > 0 -> if (start < end) end - differenceModulo(end, start, step) else end
    step < 0 -> if (start > end) end + differenceModulo(start, end, -step) else end
    else -> throw IllegalArgumentException("Step is zero.")
}

/** Calculates the difference of modulo [step] of [a] and [b]. */
internal fun differenceModulo(a: Int, b: Int, step: Int): Int =
        mod(mod(a, step) - mod(b, step), step)

/**
 * The result always lies in 0 until y for positive y; mod(-7, 3) is 2 where -7 % 3 is -1.
 */
internal fun mod(x: Int, y: Int) = (x % y).let { if (it >= 0) it else it + y }
