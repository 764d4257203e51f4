/*
 * Covers small shared helpers with a plain Robolectric application rather than the started app.
 * These are PerformanceProfiler with the overlay view that renders it, LiveEventSink, the shared
 * Gson, the suppressed-exception and random compat helpers, and progression arithmetic. Where a
 * helper posts work to the main looper, as the overlay and the event sink do, the test idles the
 * looper before it asserts.
 */
package com.calletro

import android.content.Context
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import app.exceptions.ThrowableCompat
import app.profiler.PerformanceProfiler
import app.random.ApiAwareRandom
import app.xray.LiveEventSink
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import com.calletro.xray.core.Event
import com.calletro.xray.ui.utility.GsonHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.ThrowableSupport
import support.getProgressionLastElement
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ProfilerAndHelpersTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The profiler is one for the whole run, so groups of other tests may be shown before these.
     */
    private fun assertShows(overlay: PerformanceOverlayView, groups: String) =
        assertTrue(overlay.text.toString(), overlay.text.toString().endsWith(groups))

    @Test
    fun theOverlayShowsCountersAndTimersWithTheirPeaks() {
        val app = RuntimeEnvironment.getApplication()
        val overlay = PerformanceOverlayView(app)
        (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(overlay, WindowManager.LayoutParams())
        PerformanceProfiler.setOverlay(overlay)
        // Counters add up: 3 plus the default increment makes 4. updateCounter sets the value
        // instead, so sockets goes to 5 and then to 2. Each line shows the current value with the
        // peak in brackets, hence 2 (5) and 80 (120).
        PerformanceProfiler.increaseCounter("net", "requests", 3)
        PerformanceProfiler.increaseCounter("net", "requests")
        PerformanceProfiler.updateCounter("net", "sockets", 5)
        PerformanceProfiler.updateCounter("net", "sockets", 2)
        PerformanceProfiler.updateTimer("net", "fetch", 120)
        PerformanceProfiler.updateTimer("net", "fetch", 80)
        PerformanceProfiler.updateTimer("ui", "draw", 16)
        PerformanceProfiler.updateTimer("ui", "layout", 4)
        idle()
        assertShows(overlay, "net\n  requests: 4 (4)\n  sockets: 2 (5)\n  fetch: 80 (120) ms \nui\n  draw: 16 (16) ms \n  layout: 4 (4) ms \n")

        // Removing a timer drops its line. resetCounters sets both value and peak to zero but
        // keeps the counter lines and the group's timers.
        PerformanceProfiler.removeTimer("ui", "draw")
        PerformanceProfiler.resetCounters("net")
        idle()
        assertShows(overlay, "net\n  requests: 0 (0)\n  sockets: 0 (0)\n  fetch: 80 (120) ms \nui\n  layout: 4 (4) ms \n")

        // resetTimers also sets value and peak to zero, removeTimerGroup drops ui entirely, and a
        // counter updated after a reset starts a new peak at 1.
        PerformanceProfiler.resetTimers("net")
        PerformanceProfiler.removeTimerGroup("ui")
        PerformanceProfiler.updateCounter("net", "sockets", 1)
        idle()
        assertShows(overlay, "net\n  requests: 0 (0)\n  sockets: 1 (1)\n  fetch: 0 (0) ms \n")
        // Resetting and detaching the profiler keeps these groups and this overlay out of later
        // tests.
        PerformanceProfiler.reset()
        PerformanceProfiler.setOverlay(null)
    }

    @Test
    fun liveEventSinkPublishesEventsLoggedOnAnyThread() {
        val sink = LiveEventSink()
        val event = Event(Log.INFO, "Player", "started")
        // The event is logged from a background thread and only shows up in the live value after
        // the main looper is idled.
        thread { sink.log(event) }.join()
        idle()
        assertEquals(listOf(event), sink.getLiveEvents().value)
    }

    @Test
    fun gsonWritesNaNAndLeavesHtmlUnescaped() {
        // Gson's defaults would refuse to write NaN and would escape <, > and &, so this shared
        // instance is set up differently on both points.
        assertEquals("[NaN,\"<b>&</b>\"]", GsonHolder.getGson().toJson(listOf(Double.NaN, "<b>&</b>")))
    }

    @Test
    fun compatHelpersRecordSuppressedExceptionsAndMakeRandoms() {
        // Both helpers must add the second throwable to the first one's suppressed list.
        for (compat in listOf(ThrowableSupport(), ThrowableCompat())) {
            val cause = IllegalStateException("cause")
            val suppressed = RuntimeException("closing")
            compat.addSuppressed(cause, suppressed)
            assertEquals(listOf(suppressed), cause.suppressed.toList())
        }
        assertTrue(ThrowableSupport().newRandom() is random.PlatformRandom)
        val platformRandom = ApiAwareRandom().newRandom()
        assertTrue(platformRandom is platform.PlatformRandom)
        // nextInt(3, 7) excludes its upper bound, which is checked over 100 draws.
        assertTrue(List(100) { platformRandom.nextInt(3, 7) }.all { it in 3..6 })
    }

    @Test
    fun progressionLastElementFollowsTheStep() {
        // The result is the last value reached from the start in whole steps without passing the
        // end: 1, 5, 9 for step 4, and 10, 6, 2 going down. When the start is already past the
        // end, the end itself is returned (5 to 3 by 2 gives 3), and a zero step throws.
        assertEquals(9, getProgressionLastElement(1, 10, 4))
        assertEquals(2, getProgressionLastElement(10, 1, -4))
        assertEquals(3, getProgressionLastElement(5, 3, 2))
        assertThrows(IllegalArgumentException::class.java) { getProgressionLastElement(1, 10, 0) }
    }
}
