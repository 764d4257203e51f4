package app.profiler

internal class PeakCounter(
    var value: Long
) {
    var peak: Long = value

    fun reset() {
        value = 0L
        // Peak restarts at zero, so after a reset only positive values can raise it.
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
        return "$value ($peak)"
    }
}
