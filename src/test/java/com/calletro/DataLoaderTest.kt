/*
 * Checks the data loading that runs when the app starts, which StartedAppTest waits for. After an
 * online start it expects the remote configuration, localizations, plugin configurations and
 * cached layout, endpoints and cell styles to be in place, and the layout id to follow the screen
 * qualifiers that Robolectric sets. Other tests call the layout loader directly with an empty
 * configuration, run DataLoader.initialize offline with their own delegate, and rerun
 * AppDataLoader.initialize against a broken CDN path. Every assertion reads shared singletons
 * (LoaderCache.default, LocalStorage, SessionStorage, PluginManager), so each one depends on what
 * the start load wrote before the test.
 */
package com.calletro

import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.util.AppData
import com.calletro.zapp.quickbrick.loader.DataLoader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

class DataLoaderTest : StartedAppTest() {

    /**
     * Gives an empty string when the key has no entry or a null value, so a missing entry makes a
     * contains check fail rather than throw.
     */
    private fun cached(key: String) = LoaderCache.default.getCached(key)?.value.orEmpty()

    @Test
    fun onlineLoadKeepsConfigurationPluginsAndCachesTheDefaultLayout() {
        val remoteConfiguration = AppData.getRemoteConfigurationJson().orEmpty()
        assertTrue(remoteConfiguration.contains("general_settings"))
        assertEquals(listOf("en", "de"), AppData.getAvailableLocalizations())
        assertEquals("home", LocalStorage.get("default_layout_id"))
        assertEquals("home", SessionStorage.get("rivers_configuration_id"))
        assertTrue(PluginManager.getInstance().configurationsJson.orEmpty().contains("default_theme"))
        val saved = app.getSharedPreferences("app_data", Context.MODE_PRIVATE)
        // The saved copy must equal the in-memory configuration exactly, not just share its keys.
        assertEquals(remoteConfiguration, saved.getString("remote_configuration", null))
        assertEquals("{\"play\":\"Play\"}", saved.getString("app_localization", null))
        assertTrue(cached(AppDataLoader.CACHE_KEY_ENDPOINTS).contains("pipes"))
        // The cached values are matched as raw text, so the spacing inside the expected strings
        // matters.
        assertTrue(cached(AppDataLoader.CACHE_KEY_LAYOUT).contains("\"screens\": [ \"home\" ]"))
        assertTrue(cached(AppDataLoader.CACHE_KEY_CELL_STYLES).contains("\"layout\": \"home\""))
    }

    /**
     * With sw600dp Robolectric reports a smallest width of 600dp, and both storages are expected
     * to hold the tablet layout id.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletTakesTheTabletLayout() {
        assertEquals("home-tablet", LocalStorage.get("default_layout_id"))
        assertEquals("home-tablet", SessionStorage.get("rivers_configuration_id"))
        assertTrue(cached(AppDataLoader.CACHE_KEY_LAYOUT).contains("home-tablet"))
    }

    /**
     * The television qualifier keeps the 600dp width, yet the mobile id is expected, so a TV is
     * not treated as a tablet.
     */
    @Test
    @Config(qualifiers = "sw600dp-television")
    fun tvTakesTheMobileLayout() {
        assertEquals("home", LocalStorage.get("default_layout_id"))
    }

    @Test
    fun withoutAStoredLayoutIdTheBackCompatLayoutIsCached() {
        // With no stored id and an empty configuration, the layout loader falls back to home and
        // caches a layout whose screens list is empty.
        LocalStorage.remove("default_layout_id")

        AppDataLoader.LayoutLoader().onRemoteConfigurationAvailable(JSONObject())

        assertEquals("home", LocalStorage.get("default_layout_id"))
        assertTrue(cached(AppDataLoader.CACHE_KEY_LAYOUT).contains("\"screens\": []"))
        assertTrue(cached(AppDataLoader.CACHE_KEY_CELL_STYLES).contains("\"layout\": \"home\""))
    }

    @Test
    fun offlineLoadCompletesAtOnceWithoutFetching() {
        // goOffline clears the active network, so initialize must finish without ever calling the
        // delegate's onStart.
        goOffline()
        var started = false
        val delegate = object : DataLoader.IDataLoaderDelegate {
            override fun onStart() {
                started = true
            }

            override fun onRemoteConfigurationAvailable(json: JSONObject) {}
        }

        // RxJava's test() subscribes a TestObserver and assertComplete checks its state at once,
        // so completion must happen within the call itself.
        DataLoader.initialize(app, delegate).test().assertComplete()
        assertFalse(started)
    }

    @Test
    fun aFailedLoadIsLoggedAndStillCompletes() {
        val cdn = System.getProperty("cdnBaseUrl")
        // The loader reads its CDN base url from this system property, so appending a path sends
        // its fetches somewhere that makes the load fail. The finally block restores the url
        // because the property is shared by the whole JVM.
        System.setProperty("cdnBaseUrl", "$cdn/broken")
        try {
            // blockingAwait throws if the Completable errors and returns false on timeout, so true
            // means the failure was swallowed and the load completed within ten seconds.
            assertTrue(AppDataLoader.initialize(app).blockingAwait(10, TimeUnit.SECONDS))
        } finally {
            System.setProperty("cdnBaseUrl", cdn)
        }
        assertTrue(ShadowLog.getLogsForTag("DataLoader").any { it.msg == "DataLoader initialize error" })
    }
}
