/*
 * Serves configuration JSON files to React Native, under the module name AppLoaderBridge, either
 * from data the native side already holds or by fetching on demand. getFile turns the string key
 * sent from JS into a RequestedFileType. It answers plugin configurations, a stored remote
 * configuration and the Styles type directly, and passes the other types to fetchByType, which
 * picks a URL and cache key for fetchFile. fetchFile reads LoaderCache when offline and otherwise
 * fetches on an IO coroutine before settling the promise. switchLayout fetches a layout and its
 * cell styles together and stores the new id in SessionStorage only when both succeed; later
 * Layout and CellStyles requests then resolve that id through getActiveLayoutId.
 */
package com.calletro.ui.quickbrick.modules

import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.ui.loaders.utility.CellStylesJsonUrl
import com.calletro.ui.loaders.utility.JsonResourceUrlBuilder
import com.calletro.ui.loaders.utility.LayoutJsonUrl
import com.calletro.ui.loaders.utility.PipesEndpointJsonUrl
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.zapp.quickbrick.loader.DataLoader
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * A module to serve the RN environment with configuration files from the native side,
 * either already fetched ones or ones fetched on demand
 */
class ReactNativeAppLoaderBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * RequestedFileType - type to represent the different types of files quickbrick can request
     */
    enum class RequestedFileType(val key: String) {
        Layout(KEY_LAYOUT_TYPE),
        CellStyles(KEY_CELL_STYLES_TYPE),
        PluginConfigurations(KEY_PLUGIN_CONFIGURATIONS_TYPE),
        RemoteConfiguration(KEY_REMOTE_CONFIGURATION_TYPE),
        PipesEndpoint(KEY_PIPES_ENDPOINT_TYPE),
        Styles(KEY_STYLES_TYPE);

        companion object {
            /**
             * Matching is exact and case-sensitive, and null comes back when no key matches; for
             * example "cellStyles" gives CellStyles, while "cellstyles" gives null and getFile
             * rejects it.
             */
            fun fromKeyToType(key: String) = RequestedFileType.values().find { it.key == key }
        }
    }

    /**
     * JS looks the module up by this name; TAG reuses it as the log tag and as the rejection code
     * of every promise rejected here.
     */
    override fun getName(): String {
        return NAME
    }

    companion object {
        private const val NAME = "AppLoaderBridge"
        private const val TAG = NAME

        /**
         * These strings are the type keys JS passes to getFile; note that the remote configuration
         * key is plural, "remoteConfigurations".
         */
        const val KEY_LAYOUT_TYPE = "layout"
        const val KEY_CELL_STYLES_TYPE = "cellStyles"
        const val KEY_PLUGIN_CONFIGURATIONS_TYPE = "pluginConfigurations"
        const val KEY_REMOTE_CONFIGURATION_TYPE = "remoteConfigurations"
        const val KEY_STYLES_TYPE = "styles"
        const val KEY_PIPES_ENDPOINT_TYPE = "pipesEndpoints"
    }

    /**
     * fetch by type
     */
    private fun fetchByType(type: RequestedFileType, promise: Promise) {
        //special case for default layout & cell styles, see getDefaultLayoutIdFromStorage
        var fetchKey: String? = null
        //get url for requested type
        val urlBuilder = JsonResourceUrlBuilder()
        // The else branch rejects and returns before any fetch starts, so fetchFile only ever sees
        // the four URL-producing types.
        val url = when(type) {
            RequestedFileType.RemoteConfiguration -> {
                DataLoader.getRemoteConfigurationUrl()
            }
            RequestedFileType.Layout -> {
                // Layout and CellStyles use the same fixed cache keys that fetchNewLayoutFiles
                // fetches into, rather than their URLs, so an offline lookup does not depend on
                // which layout id built the URL.
                fetchKey = AppDataLoader.CACHE_KEY_LAYOUT
                urlBuilder.getUrl(LayoutJsonUrl(getActiveLayoutId()))

            }
            RequestedFileType.CellStyles -> {
                fetchKey = AppDataLoader.CACHE_KEY_CELL_STYLES
                urlBuilder.getUrl(CellStylesJsonUrl(getActiveLayoutId()))
            }
            RequestedFileType.PipesEndpoint -> {
                urlBuilder.getUrl(PipesEndpointJsonUrl())
            }
            else -> {
                val errorMessage = "requested type $type should not be fetched after launch"
                APLogger.error(TAG, errorMessage)
                promise.reject(TAG, errorMessage)
                return
            }
        }
        // RemoteConfiguration and PipesEndpoint leave fetchKey null, so their URL doubles as the
        // cache key.
        fetchFile(url, promise, fetchKey ?: url)
    }

    /**
     * When offline, the promise is settled synchronously on the calling thread from the cache
     * alone; no network call is attempted.
     */
    private fun fetchFile(url: String, promise: Promise, key: String) {
        //if we don't have internet connection, check in cache
        if (!APConnectivity.isConnected(reactApplicationContext)) {
            val cachedFile = LoaderCache.default.getCached(key)
            //return failure if cached is not present
            if (cachedFile == null) {
                APLogger.error(TAG, "No cached file found for $key and no internet connection")
                promise.reject(TAG, "No cached file found for $key and no internet connection")
            } else {
                APLogger.debug(TAG, "Returning cached file for $key")
                promise.resolve(cachedFile.value)
            }
            return
        }

        // The fetch runs on the IO dispatcher, so the bridge call returns at once and the promise
        // is settled later from that background thread.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                coroutineScope {
                    val result = LoaderCache.default.fetch(url, key)
                    // An empty body counts as a failure even though the fetch returned, while an
                    // exception thrown by fetch goes to the catch below instead.
                    if (result.value.isEmpty()) {
                        val errorMessage = "not possible to get requested file for url $url"
                        APLogger.error(TAG, errorMessage)
                        promise.reject(TAG, errorMessage)
                    } else {
                        promise.resolve(result.value)
                    }
                }
            } catch (exception: Exception) {
                val errorMessage = "Failed to get requested file for url $url"
                APLogger.error(TAG, errorMessage, exception)
                promise.reject(TAG, errorMessage, exception)
            }
        }
    }

    private fun getActiveLayoutId(): String {
        // The order of lookups is the session's active id, then the default id in LocalStorage,
        // then the app property; only null moves to the next fallback, so an empty default id is
        // returned as it is.
        return getCurrentLayoutIdFromStorage() ?:
        getDefaultLayoutIdFromStorage() ?:
        AppData.getProperty("riversConfigurationId")
    }

    /**
     * Reads the default layout id from LocalStorage, logging an error when it is missing
     */
    private fun getDefaultLayoutIdFromStorage(): String? {
        // A missing or empty value is logged but still returned unchanged; callers decide what to
        // do with null.
        val defaultLayoutId = LocalStorage.get("default_layout_id")
        if (defaultLayoutId.isNullOrEmpty()) {
            APLogger.error(TAG, "default_layout_id key is not in local storage, please update app in Zapp")
        }
        return defaultLayoutId
    }

    ////////////////////////////// HELPER METHOD FOR NOVA->RN INTEROP //////////////////////////////

    /**
     * Helper method to get all the different files in one method
     */
    @ReactMethod
    fun getFile(type: String, options: ReadableMap? = null, promise: Promise) {
        // An unknown or misspelled key is rejected here before any type-specific handling.
        val requestedType = RequestedFileType.fromKeyToType(type)
        if (requestedType == null) {
            val errorMessage = "Requested type $type is not supported or missing"
            APLogger.error(TAG, errorMessage)
            promise.reject(TAG, errorMessage)
            return
        }

        when(requestedType) {
            RequestedFileType.PluginConfigurations -> {
                // Resolved from what PluginManager already holds, with no network or cache access.
                promise.resolve(PluginManager.getInstance().configurationsJson)
            }

            RequestedFileType.RemoteConfiguration -> {
                // A non-empty stored remote configuration wins; otherwise it is fetched from the
                // DataLoader URL, cached under that URL.
                val remoteConfiguration = AppData.getRemoteConfigurationJson()
                if (!remoteConfiguration.isNullOrEmpty()) {
                    promise.resolve(remoteConfiguration)
                } else {
                    fetchByType(requestedType, promise)
                }
            }

            //deprecated type, answered with empty data
            RequestedFileType.Styles -> {
                APLogger.error(TAG, "Requested type $type is deprecated, returning empty data")
                // The Styles type resolves the JSON string "{}" rather than rejecting, so JS
                // callers get an empty object and keep going.
                promise.resolve("{}")
            }

            else -> {
                // Only Layout, CellStyles and PipesEndpoint reach this branch.
                fetchByType(requestedType, promise)
            }
        }
    }

    /**
     * switch layout with id from RN (switch layout initiated from RN)
     */
    @ReactMethod
    fun switchLayout(layoutId: String, options: ReadableMap? = null, promise: Promise) {
        APLogger.info(TAG, "Layout switch requested: $layoutId")

        //get url for layout, and cellstyles for the requested layout id
        val urlBuilder = JsonResourceUrlBuilder()
        // Both URLs come from the requested id, not from the active one, so the new files are
        // fetched before any stored id changes.
        val layoutIdUrl = urlBuilder.getUrl(LayoutJsonUrl(layoutId))
        val cellStylesUrl = urlBuilder.getUrl(CellStylesJsonUrl(layoutId))

        fetchNewLayoutFiles(layoutIdUrl, cellStylesUrl, layoutId, promise)
    }

    private fun fetchNewLayoutFiles(layoutIdUrl: String, cellStylesUrl: String, layoutId: String, promise: Promise) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Both async blocks share this flag and only ever set it to false, so one empty
                // result is enough to reject, and only after both fetches have finished.
                var isAllSucceed = true
                coroutineScope {
                    // The two fetches run concurrently; if either one throws, coroutineScope
                    // cancels the other and the exception reaches the catch below.
                    awaitAll(
                            async {
                                val newLayoutResult = LoaderCache.default.fetch(layoutIdUrl, AppDataLoader.CACHE_KEY_LAYOUT)
                                if (newLayoutResult.value.isNullOrEmpty()) {
                                    APLogger.error(TAG, "Failed to load switched layout.json for $layoutIdUrl")
                                    isAllSucceed = false
                                }
                            },
                            async {
                                val cellStylesResult = LoaderCache.default.fetch(cellStylesUrl, AppDataLoader.CACHE_KEY_CELL_STYLES)
                                if (cellStylesResult.value.isNullOrEmpty()) {
                                    APLogger.error(TAG, "Failed to load switched cellStyles.json for $cellStylesUrl")
                                    isAllSucceed = false
                                }
                            }
                    )
                }
                //return success value
                if (isAllSucceed) {
                    //update layout id in SessionStorage
                    SessionStorage.set("rivers_configuration_id", layoutId)
                    // active_layout_id is the key getCurrentLayoutIdFromStorage reads, so from
                    // here on getActiveLayoutId and getCurrentLayoutId return the new id.
                    SessionStorage.set("active_layout_id", layoutId)
                    APLogger.debug(TAG, "Switched layout to $layoutId")

                    // The promise resolves to true rather than to the files themselves; JS asks
                    // for them afterwards through getFile.
                    promise.resolve(true)
                } else {
                    // Nothing in SessionStorage changes on this path, so the previous layout id
                    // stays active.
                    promise.reject(TAG, "Failed to get switched layout files for layoutId $layoutId")
                }
            } catch (exception: Exception) {
                // The message carries both URLs so a failure can be traced to the request that
                // threw.
                val errorMessage = "Failed to get switched layout files for layoutId $layoutId, $layoutIdUrl, $cellStylesUrl"
                APLogger.error(TAG, errorMessage, exception)
                promise.reject(TAG, errorMessage, exception)
            }
        }
    }

    /**
     * Active layout id saved in the session storage on layout switch, falling back to the default layout id
     */
    private fun getCurrentLayoutIdFromStorage() : String? = SessionStorage.get("active_layout_id") ?: getDefaultLayoutIdFromStorage()

    /**
     * get current layout id from RN
     */
    @ReactMethod
    fun getCurrentLayoutId(promise: Promise) = promise.resolve(getCurrentLayoutIdFromStorage())

    /**
     * get default layout id from RN
     */
    @ReactMethod
    fun getDefaultLayoutId(promise: Promise) = promise.resolve(getDefaultLayoutIdFromStorage())
}
