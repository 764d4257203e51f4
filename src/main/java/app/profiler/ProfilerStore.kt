/*
 * Holds the profiler's counters and timers in two maps, each keyed by group and then by name.
 */
package app.profiler

/**
 * The profiler's values: group, then name, then its counter or timer.
 */
class ProfilerStore {
    internal val counters = mutableMapOf<String, MutableMap<String, PeakCounter>>()
    internal val timers = mutableMapOf<String, MutableMap<String, PeakTimer>>()
}
