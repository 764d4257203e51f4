/*
 * Prefetches JSON resources into LoaderCache by registering a delegate with DataLoader. On start
 * it fetches the pipes endpoint document. When remote configuration arrives, it fetches the layout
 * and cell styles for the layout id saved in LocalStorage. If no id is saved, it fetches a layout
 * with no id, saves that layout's "id" and then fetches its cell styles. Every failure is logged
 * and never rethrown.
 */
package com.calletro.ui.loaders

import android.content.Context

import com.calletro.loader.LoaderCache
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.utility.CellStylesJsonUrl
import com.calletro.ui.loaders.utility.JsonResourceUrlBuilder
import com.calletro.ui.loaders.utility.LayoutJsonUrl
import com.calletro.ui.loaders.utility.PipesEndpointJsonUrl
import com.calletro.util.APLogger
import com.calletro.zapp.quickbrick.loader.DataLoader

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

object AppDataLoader {

    private const val TAG = "AppDataLoader"

    /**
     * Keys that LoaderCache.fetch stores each document under; public, so other code can read the
     * same entries.
     */
    const val CACHE_KEY_ENDPOINTS = "endpoints"
    const val CACHE_KEY_CELL_STYLES = "default_layout_id_cell_style"
    const val CACHE_KEY_LAYOUT = "default_layout_id_layout"

    /**
     * JvmStatic lets Java callers use AppDataLoader.initialize directly instead of going through
     * INSTANCE.
     */
    @JvmStatic
    fun initialize(context: Context) = DataLoader.initialize(context, LayoutLoader())

    class LayoutLoader : DataLoader.IDataLoaderDelegate {

        override fun onStart() {
            // Any exception from building the URL or fetching is logged here, so onStart never
            // throws.
            try {
                loadPipesEndpointJson()
            } catch (e: Exception) {
                APLogger.error(TAG, "Failed to cache json", e)
            }
        }

        override fun onRemoteConfigurationAvailable(remoteConfig: JSONObject) {
            // runBlocking holds the calling thread until the layout and cell-style fetches finish
            // or fail.
            runBlocking {
                try {
                    // Inside coroutineScope, a failure in one async cancels the other and reaches
                    // the catch below.
                    coroutineScope {
                        val defaultLayoutId = LocalStorage.get("default_layout_id")

                        if (defaultLayoutId.isNullOrEmpty()) {
                            APLogger.warn(
                                TAG,
                                "Default layout id is missing, caching back compat file"
                            )
                            val json = loadLayoutJson()
                            val jsonObject = JSONObject(json)
                            // getString throws if "id" is absent; the catch below then logs it and
                            // no id is stored.
                            val id = jsonObject.getString("id")
                            LocalStorage.set("default_layout_id", id)
                            // Runs only after the id is known, so these two fetches are
                            // sequential.
                            loadCellStylesJson(id)
                            APLogger.debug(TAG, "Cached back compat layout $id")
                        } else {
                            // With a stored id the two fetches do not depend on each other, so
                            // they run concurrently.
                            awaitAll(
                                async { loadLayoutJson(defaultLayoutId) },
                                async { loadCellStylesJson(defaultLayoutId) },
                            )
                            APLogger.debug(TAG, "Cached default layout $defaultLayoutId")
                        }
                    }
                } catch (e: Exception) {
                    APLogger.error(TAG, "AppDataLoader cache error", e)
                }
            }
        }

        private fun loadPipesEndpointJson() {
            val url = JsonResourceUrlBuilder().getUrl(PipesEndpointJsonUrl())
            LoaderCache.default.fetch(url, CACHE_KEY_ENDPOINTS)
        }

        private fun loadCellStylesJson(layoutId: String? = null) {
            val url = JsonResourceUrlBuilder().getUrl(CellStylesJsonUrl(layoutId))
            LoaderCache.default.fetch(url, CACHE_KEY_CELL_STYLES)
        }

        private fun loadLayoutJson(layoutId: String? = null): String {
            val url = JsonResourceUrlBuilder().getUrl(LayoutJsonUrl(layoutId))
            return LoaderCache.default.fetch(url, CACHE_KEY_LAYOUT).value
        }
    }
}
