/*
 * Drives the loader bridge the way React Native would and checks what each call resolves or
 * rejects with. The tests cover files of every type, rejections for unknown types and empty files,
 * cached copies when offline, and layout switching. Each test starts from the default layout and
 * waits at most ten seconds for an answer, so a bridge that never answers fails the test instead
 * of hanging it.
 */
package com.calletro

import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.ui.quickbrick.modules.AppLoaderBridgePackage
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.calletro.util.AppData
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Plays React Native's part: the module comes from its package and its methods are called with
 * PromiseImpl.
 */
class AppLoaderBridgeTest : StartedAppTest() {
    /**
     * Carries only the rejection's message, which rejection() hands back for exact comparison.
     */
    private class Rejected(message: String?) : Exception(message)

    /**
     * React Native builds a rejection's error map in native code, which no JVM has, so the
     * rejection is taken here before that.
     */
    private class Answer(
        private val value: CompletableFuture<Any?> = CompletableFuture()
    ) : PromiseImpl(Callback { args -> value.complete(args[0]) }, null) {
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
            value.completeExceptionally(Rejected(message))
        }

        fun get(): Any? = value.get(10, TimeUnit.SECONDS)

        // A resolved answer yields "resolved with" and its value, so an assertion that expects a
        // rejection message fails and shows what came instead.
        fun rejection(): String? = try {
            "resolved with ${get()}"
        } catch (e: ExecutionException) {
            e.cause?.message
        }
    }

    private lateinit var bridge: ReactNativeAppLoaderBridge

    private fun getFile(type: String) = Answer().also { bridge.getFile(type, null, it) }

    @Before
    fun createModule() {
        // SessionStorage outlives a single test, so any layout id set by an earlier test is
        // removed first.
        SessionStorage.remove("active_layout_id")
        bridge = AppLoaderBridgePackage().createNativeModules(ReactApplicationContext(app)).single() as ReactNativeAppLoaderBridge
    }

    @Test
    fun getFileServesEachType() {
        assertTrue((getFile("layout").get() as String).contains("\"screens\": [ \"home\" ]"))
        assertTrue((getFile("cellStyles").get() as String).contains("\"layout\": \"home\""))
        assertTrue((getFile("pipesEndpoints").get() as String).contains("pipes"))
        assertEquals(AppData.getRemoteConfigurationJson(), getFile("remoteConfigurations").get())
        assertEquals(PluginManager.getInstance().configurationsJson, getFile("pluginConfigurations").get())
        assertEquals("{}", getFile("styles").get())
    }

    @Test
    fun remoteConfigurationsAreFetchedWhenNoneIsLoaded() {
        // With the loaded configuration emptied, the bridge fetches the file instead, and its
        // content lists localizations.
        AppData.setRemoteConfigurationJson("")
        assertTrue((getFile("remoteConfigurations").get() as String).contains("localizations"))
    }

    @Test
    fun unknownTypesAndEmptyFilesAreRejected() {
        assertEquals("Requested type fonts is not supported or missing", getFile("fonts").rejection())
        // Layout id "empty" names a layout whose file has no content, and the bridge rejects it
        // rather than serving it.
        SessionStorage.set("active_layout_id", "empty")
        assertTrue(getFile("layout").rejection().orEmpty().startsWith("not possible to get requested file"))
    }

    @Test
    fun offlineFilesComeFromTheCacheOrAreRejected() {
        // Offline, the layout comes from the copy kept at start, while the endpoints have no kept
        // copy and are rejected.
        goOffline()
        assertTrue((getFile("layout").get() as String).contains("\"screens\": [ \"home\" ]"))
        assertTrue(getFile("pipesEndpoints").rejection().orEmpty().startsWith("No cached file found"))
    }

    @Test
    fun switchLayoutMakesTheNewLayoutCurrent() {
        assertEquals(true, Answer().also { bridge.switchLayout("home-tablet", null, it) }.get())
        assertEquals("home-tablet", Answer().also { bridge.getCurrentLayoutId(it) }.get())
        assertEquals("home", Answer().also { bridge.getDefaultLayoutId(it) }.get())
        assertTrue((getFile("layout").get() as String).contains("home-tablet"))
    }

    @Test
    fun aFailedSwitchIsRejectedAndKeepsTheCurrentLayout() {
        // A missing layout and an empty one both fail the switch with the same message.
        val missing = Answer().also { bridge.switchLayout("nowhere", null, it) }
        assertEquals("Failed to get switched layout files for layoutId nowhere", missing.rejection())
        val failed = Answer().also { bridge.switchLayout("empty", null, it) }
        assertEquals("Failed to get switched layout files for layoutId empty", failed.rejection())
        assertEquals("home", Answer().also { bridge.getCurrentLayoutId(it) }.get())
        // The cached layout is still home's, so a failed switch replaced neither the current id
        // nor the kept copy.
        goOffline()
        assertTrue((getFile("layout").get() as String).contains("\"screens\": [ \"home\" ]"))
    }
}
