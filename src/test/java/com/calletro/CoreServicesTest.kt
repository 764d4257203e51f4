/*
 * Exercises the shared services directly under Robolectric: startup milestones on the event bus,
 * storage console commands and their error messages, a storage key observer, and the profiler
 * reset command. Logged output is checked through ShadowLog by tag.
 */
package com.calletro

import app.events.Event
import app.profiler.PerformanceProfiler
import app.profiler.StartupTracker
import app.profiler.StorageCommandHandler
import com.calletro.debugging.ConsoleCommands
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.storage.api.events.NamespaceRemoved
import eventbus.subscribeObject
import eventbus.unsubscribeObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import storage.StorageKeyObserver

@RunWith(RobolectricTestRunner::class)
class CoreServicesTest {
    private val console = ConsoleCommands.instance

    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun restartBeginsANewSessionWhoseMilestonesArePublished() {
        val received = mutableListOf<StartupTracker.Milestone>()
        // Subscribes to app.events.Event and keeps only payloads that are milestones, so other
        // events on the bus are ignored.
        val subscriber = object {
            @Subscribe
            fun onEvent(event: Event) {
                (event.payload as? StartupTracker.Milestone)?.let { received.add(it) }
            }
        }
        EventBus.instance.subscribeObject(subscriber)
        val earlierSession = SessionStorage.get("session_id")

        StartupTracker.restart()
        StartupTracker.onMilestone(StartupTracker.MILESTONE_HOME_LOADED, timestamp = 1L)
        // Unsubscribed before the assertions, so milestones published later do not reach this
        // list.
        EventBus.instance.unsubscribeObject(subscriber)

        assertNotEquals(earlierSession, SessionStorage.get("session_id"))
        assertEquals(listOf("app_launched", "app_home_loaded"), received.map { it.id })
        // The launch milestone carries the start time that restart recorded.
        assertEquals(received[0].timestamp, StartupTracker.getStartTime())
    }

    @Test
    fun storageCommandsSetGetDeleteAndListEachStorage() {
        for (type in listOf("local", "session")) {
            console.execute("storage.$type.set colour blue")
            // The third word is the namespace, so size goes to "shop" while colour goes to the
            // default namespace.
            console.execute("storage.$type.set size 3 shop")
            console.execute("storage.$type.get colour")
            console.execute("storage.$type.list")
            val storage = if (type == "local") LocalStorage else SessionStorage
            assertEquals("blue", storage.get("colour"))
            assertEquals("3", storage.get("size", "shop"))
            console.execute("storage.$type.delete size shop")
            assertNull(storage.get("size", "shop"))
        }
        assertTrue(logged("StorageCmdHandler").contains("colour: blue"))
        assertTrue(logged("StorageCmdHandler").any { it.startsWith("Storage content") && "shop" in it })
    }

    @Test
    fun storageCommandErrorsAreLogged() {
        val handler = StorageCommandHandler()
        // Each call below is malformed in one way, and the expected list gives their messages in
        // the same order. The faults are: no action, an unknown storage type, set without a value,
        // get without a key, and an unknown action.
        handler.handle("storage.local", "a b")
        handler.handle("storage.cloud.get", "a")
        handler.handle("storage.local.set", "lonely")
        handler.handle("storage.local.get", null)
        handler.handle("storage.local.copy", "a")
        // rename is not among the handler's commands, so the console logs it as unknown and the
        // handler logs nothing.
        console.execute("storage.local.rename a b")

        assertEquals(
            listOf(
                "Wrong format",
                "Storage type cloud is not registered",
                "Missing arguments for set. Format is key value [namespace]",
                "Missing arguments for get. Format is key [namespace]",
                "Unsupported storage action copy"
            ),
            logged("StorageCmdHandler")
        )
        assertEquals(listOf("Unknown command storage.local.rename"), logged("ConsoleCommands"))
    }

    @Test
    fun keyObserverFollowsItsKeyUntilUnregistered() {
        val values = mutableListOf<String?>()
        // The name is the namespace then the key, so changes to volume in prefs reach the callback
        // from either storage.
        val observer = StorageKeyObserver("prefs.volume") { values.add(it) }

        LocalStorage.set("volume", "7", "prefs")
        // This write goes to another namespace, so the callback gets nothing.
        LocalStorage.set("volume", "8", "other")
        SessionStorage.set("volume", "5", "prefs")
        LocalStorage.remove("volume", "prefs")
        // The session storage still holds 5 after the local copy is removed.
        assertEquals("5", observer.currentValue())
        EventBus.instance.publish(NamespaceRemoved("prefs"))
        observer.unregister()
        // After unregister this write adds nothing, which is why the list ends at four values.
        SessionStorage.set("volume", "6", "prefs")

        assertEquals(listOf("7", "5", null, "5"), values)
    }

    @Test
    fun consoleProfilerResetZeroesTheProfiler() {
        PerformanceProfiler.updateCounter("console", "frames", 12)
        console.execute("profiler.reset")

        var shown = ""
        PerformanceProfiler.withStore { shown = it.counters["console"]?.get("frames").toString() }
        // The counter still exists after the reset, and its text shows it zeroed.
        assertEquals("0 (0)", shown)
    }
}
