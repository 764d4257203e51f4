/*
 * Checks what the app's start leaves behind: a session id, and a start time that is not in the
 * future. It also checks a working storage console command, the stored default layout, and
 * non-empty cached copies of the three start files. The loaded values are printed before the last
 * assertion, so they show even when it fails.
 */
package com.calletro

import app.profiler.StartupTracker
import com.calletro.debugging.ConsoleCommands
import com.calletro.loader.LoaderCache
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.util.AppData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/**
 * The program's start: Robolectric boots the Application from the manifest against the CDN
 * stand-in, and what it loaded is printed.
 */
class AppStartTest : StartedAppTest() {
    @Test
    fun startReadiesStoragesBeginsTheSessionRegistersCommandsAndLoadsData() {
        val sessionId = SessionStorage.get("session_id")
        assertNotNull(sessionId)
        assertTrue(StartupTracker.getStartTime() <= System.currentTimeMillis())
        // The storage command handler logs the value as "session_id: <id>", and the next line
        // finds that text in Robolectric's captured log.
        ConsoleCommands.instance.execute("storage.session.get session_id")
        assertTrue(ShadowLog.getLogsForTag("StorageCmdHandler").any { it.msg == "session_id: $sessionId" })
        assertEquals("home", LocalStorage.get("default_layout_id"))

        val cached = listOf(AppDataLoader.CACHE_KEY_ENDPOINTS, AppDataLoader.CACHE_KEY_LAYOUT, AppDataLoader.CACHE_KEY_CELL_STYLES)
            .associateWith { LoaderCache.default.getCached(it)?.value?.trim() }
        println("Started ${app.javaClass.simpleName}, session ${sessionId}")
        println("Localizations: ${AppData.getAvailableLocalizations()}")
        println("default_layout_id: ${LocalStorage.get("default_layout_id")}")
        cached.forEach { (key, value) -> println("$key: $value") }
        assertTrue(cached.values.all { !it.isNullOrEmpty() })
    }
}
