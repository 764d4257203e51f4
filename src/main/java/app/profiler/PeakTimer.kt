package app.profiler

internal class PeakTimer(
    var value: Long
) {
    var peak: Long = value

    fun reset() {
        value = 0L
        peak = 0L
    }

    // Sets the current value and keeps the highest value seen so far
    fun update(newValue: Long) {
        value = newValue
        if (newValue > peak) {
            peak = newValue
        }
    }

    override fun toString(): String {
        // Prints as, for example, "120 (450) ms ": current value, then peak.
        return "$value ($peak) ms "
    }
}
