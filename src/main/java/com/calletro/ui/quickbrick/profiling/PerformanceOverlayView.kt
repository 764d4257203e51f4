/*
 * Draws the profiler's counters and timers as indented text, one block per group.
 */
package com.calletro.ui.quickbrick.profiling

import android.content.Context
import android.widget.TextView
import app.profiler.PerformanceProfiler

/**
 * Shows the profiler's groups, each with its counters and timers.
 */
class PerformanceOverlayView(context: Context) : TextView(context) {
    fun refresh() {
        val lines = StringBuilder()
        PerformanceProfiler.withStore { store ->
            for (group in store.counters.keys + store.timers.keys) {
                lines.append(group).append('\n')
                store.counters[group]?.forEach { (name, counter) -> lines.append("  $name: $counter\n") }
                store.timers[group]?.forEach { (name, timer) -> lines.append("  $name: $timer\n") }
            }
        }
        // Setting text changes the view, so refresh has to run on the main thread.
        text = lines
    }
}
