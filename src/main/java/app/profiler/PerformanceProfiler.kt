/*
 * Holds named counters and timers, grouped by a group name, in one shared ProfilerStore and keeps
 * an optional overlay view in step with them. Each write or reset locks the store and changes
 * PeakCounter or PeakTimer entries, which track a current value and its peak, then asks the
 * overlay to redraw. Redraws are posted through the overlay view as one reusable Runnable, so a
 * newer refresh request replaces a queued one instead of piling up. The console command
 * "profiler.reset" clears every counter and timer, and withStore lets readers see the store under
 * the same lock.
 */
package app.profiler

import com.calletro.debugging.ConsoleCommands
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import java.lang.ref.WeakReference

object PerformanceProfiler {
    private val store = ProfilerStore()
    /**
     * Held weakly so the profiler does not keep a detached view alive; Volatile makes a view set
     * on one thread visible to writers on any other.
     */
    @Volatile private var overlay: WeakReference<PerformanceOverlayView?>? = null
    /**
     * A single shared instance, so removeCallbacks in scheduleRefresh can find and drop an earlier
     * pending post of it.
     */
    private val refreshTask = Runnable { refreshOverlay() }

    /**
     * Registers the reset command once, when the object is first used.
     */
    init {
        ConsoleCommands.instance.register(object : ConsoleCommands.ICommandHandler {
            override fun commands(): Set<String> {
                return setOf("profiler.reset")
            }

            override fun handle(command: String, args: String?) {
                if (command == "profiler.reset") {
                    reset()
                }
            }
        })
    }

    @JvmStatic
    fun increaseCounter(
        group: String,
        counter: String,
        delta: Long = 1L
    ) {
        synchronized(store) {
            // Groups and entries are created on first use; a new counter starts at delta, so
            // increaseCounter("net", "req", 3) on an empty store gives value 3 and peak 3, and a
            // second identical call gives 6 and 6.
            val groupCounters = store.counters.getOrPut(group) { mutableMapOf() }
            val entry = groupCounters[counter]
            if (entry == null) {
                groupCounters[counter] = PeakCounter(delta)
            } else {
                entry.update(entry.value + delta)
            }
        }
        scheduleRefresh()
    }

    @JvmStatic
    fun removeTimer(group: String, timer: String) {
        synchronized(store) {
            val groupTimers = store.timers[group]
            // Asks for a redraw only when an entry was actually removed.
            if (groupTimers != null && groupTimers.remove(timer) != null) {
                scheduleRefresh()
            }
        }
    }

    @JvmStatic
    fun removeTimerGroup(group: String) {
        synchronized(store) {
            if (store.timers.remove(group) != null) {
                scheduleRefresh()
            }
        }
    }

    @JvmStatic
    fun reset() {
        resetCounters()
        resetTimers()
    }

    @JvmStatic
    fun resetCounters(group: String) {
        synchronized(store) {
            val groupCounters = store.counters[group]
            if (groupCounters != null) {
                // Reset sets value and peak to zero but keeps the entries in the store.
                groupCounters.values.forEach { it.reset() }
                scheduleRefresh()
            }
        }
    }

    @JvmStatic
    fun resetTimers(group: String) {
        synchronized(store) {
            val groupTimers = store.timers[group]
            if (groupTimers != null) {
                groupTimers.values.forEach { it.reset() }
                scheduleRefresh()
            }
        }
    }

    @JvmStatic
    fun updateCounter(
        group: String,
        counter: String,
        value: Long
    ) {
        synchronized(store) {
            val groupCounters = store.counters.getOrPut(group) { mutableMapOf() }
            val entry = groupCounters[counter]
            if (entry == null) {
                groupCounters[counter] = PeakCounter(value)
            } else {
                // Overwrites the value while the peak only rises, so updates of 5 then 2 leave
                // value 2 and peak 5.
                entry.update(value)
            }
        }
        scheduleRefresh()
    }

    @JvmStatic
    fun updateTimer(
        group: String,
        timer: String,
        value: Long
    ) {
        synchronized(store) {
            val groupTimers = store.timers.getOrPut(group) { mutableMapOf() }
            val entry = groupTimers[timer]
            if (entry == null) {
                groupTimers[timer] = PeakTimer(value)
            } else {
                entry.update(value)
            }
        }
        scheduleRefresh()
    }

    private fun scheduleRefresh() {
        // Does nothing when no overlay is set or the view has been collected; otherwise drops any
        // queued refresh and posts a new one through the view.
        overlay?.get()?.let { view ->
            view.removeCallbacks(refreshTask)
            view.post(refreshTask)
        }
    }

    /**
     * Runs block while holding the store lock, so it sees no half-made updates from the methods
     * here; any reference kept after the block returns is read without that lock.
     */
    fun withStore(block: (ProfilerStore) -> Unit) {
        synchronized(store) {
            block(store)
        }
    }

    @JvmStatic
    fun resetCounters() {
        synchronized(store) {
            store.counters.values.forEach { group ->
                group.values.forEach { it.reset() }
            }
        }
        scheduleRefresh()
    }

    @JvmStatic
    fun resetTimers() {
        synchronized(store) {
            store.timers.values.forEach { group ->
                group.values.forEach { it.reset() }
            }
        }
        scheduleRefresh()
    }

    @JvmStatic
    fun refreshOverlay() {
        getOverlay()?.refresh()
    }

    @JvmStatic
    fun increaseCounter(group: String, counter: String) {
        increaseCounter(group, counter, 1L)
    }

    @JvmStatic
    fun snapshot(
        groupId: String?,
        id: String?
    ) {
    }

    fun getOverlay(): PerformanceOverlayView? = overlay?.get()

    fun setOverlay(view: PerformanceOverlayView?) {
        overlay = if (view != null) WeakReference(view) else null
    }
}
