/*
 * Loads the remote configuration and plugin configuration JSON through the default LoaderCache,
 * then passes the results to AppData, PluginManager and layout storage. initialize returns a
 * Completable that, on subscription, runs the work on the IO dispatcher. The cache is initialized
 * first. Both fetches and the delegate's onStart then run concurrently, after which app data is
 * persisted and the delegate receives the parsed configuration. The Completable always completes:
 * failures are only logged, and with no connectivity it completes at once without loading
 * anything.
 */
package com.calletro.zapp.quickbrick.loader

import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.LocalizationHelper
import com.calletro.util.OSUtil
import com.calletro.zapp.model.APAppMetaData
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

object DataLoader {
    const val GENERAL_SETTINGS_KEY = "general_settings"
    const val LAYOUT_ID_MOBILE_KEY = "layout_id"
    const val LAYOUT_ID_TABLET_KEY = "tablet_layout_id"

    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        delegate: IDataLoaderDelegate? = null
    ): Completable {
        // When offline, nothing is loaded and the caller sees immediate completion, so neither
        // delegate callback fires.
        if (!APConnectivity.isConnected(context)) return Completable.complete()

        // Only the application context is captured by the long-running coroutine, not the context
        // the caller passed in.
        val applicationContext = context.applicationContext
        // Work starts only when the Completable is subscribed, and each subscription launches a
        // separate load.
        return Completable.create { emitter ->
            launchInitialization(applicationContext, delegate, emitter)
        }
    }
    private fun launchInitialization(
        context: Context,
        delegate: IDataLoaderDelegate?,
        emitter: CompletableEmitter
    ) {
        // Because GlobalScope is used, the load is not tied to any caller lifecycle, and disposing
        // the subscription does not cancel it.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Initialize loader cache
                LoaderCache.default.initialize()
                // Fetch remote configuration and plugin configurations concurrently with the start callback
                coroutineScope {
                    // awaitAll keeps input order, so results[0] is the JSONObject from
                    // fetchRemoteConfiguration. If any task throws, the others are cancelled and
                    // the error goes to the catch below.
                    val results = awaitAll(
                        async { fetchRemoteConfiguration() },
                        async { fetchPluginConfigurations() },
                        async { delegate?.onStart() }
                    )

                    // This runs only after both fetches and onStart have returned.
                    AppData.persistAppData(context)
                    delegate?.onRemoteConfigurationAvailable(results[0] as JSONObject)
                }
            } catch (error: Throwable) {
                APLogger.error("DataLoader", "DataLoader initialize error", error)
            }

            // Completion is signalled after both success and failure, so subscribers never receive
            // onError.
            emitter.onComplete()
        }
    }

    fun applyDefaultThemeLocalization() {
        // If no plugin has this name, the method returns without changing the current
        // localization.
        val defaultThemePlugin = PluginManager.getInstance()
            .getPlugin("default_theme") ?: return

        AppData.setAppLocalization(
            LocalizationHelper.fromPlugin(defaultThemePlugin)
        )
    }

    fun fetchPluginConfigurations() {
        val url = getPluginsUrl()
        val json = LoaderCache.default.fetch(url, url).value

        PluginManager.getInstance()
            .setRemotePluginConfiguration(json)

        // This runs after setRemotePluginConfiguration, so the plugin lookup sees the
        // configuration that was just set.
        applyDefaultThemeLocalization()
    }

    fun fetchRemoteConfiguration(): JSONObject {
        val url = getRemoteConfigurationUrl()
        val json = LoaderCache.default.fetch(url, url).value
        APLogger.getLogger().debug(
            "DataLoader",
            "remote_configurations data loaded",
            mapOf("url" to url, "json" to json)
        )

        AppData.setRemoteConfigurationJson(json)
        // A malformed response makes the JSONObject constructor throw, which ends initialization
        // through the catch in launchInitialization.
        val jsonObject = JSONObject(json)

        storeAvailableLocalizations(jsonObject)
        applyGeneralSettings(jsonObject)

        return jsonObject
    }

    fun storeAvailableLocalizations(jsonObject: JSONObject) {
        // getJSONObject throws when the localizations key is missing. Only the keys are kept, so
        // {"en":{...},"es":{...}} yields [en, es].
        val localizationsJSONObject = jsonObject.getJSONObject("localizations")
        val availableLocalizations = localizationsJSONObject.keys().asSequence().toList()

        AppData.setAvailableLocalizations(availableLocalizations)
    }

    fun applyGeneralSettings(jsonObject: JSONObject) {
        val generalSettingsJsonObject = jsonObject.optJSONObject(GENERAL_SETTINGS_KEY)
        if (generalSettingsJsonObject == null) {
            APLogger.error("DataLoader", "$GENERAL_SETTINGS_KEY key is not found in " +
                    " the remote configuration, please update project in Zapp")
            return
        }

        // A TV always uses the mobile layout id, even if it also reports itself as a tablet.
        val isTvApp = OSUtil.isTv()
        if (!isTvApp && OSUtil.isTablet()) {
            val layoutIdTabletString = generalSettingsJsonObject.optString(LAYOUT_ID_TABLET_KEY)
            // optString gives an empty string for a missing key and the text null for a JSON null,
            // and both are rejected. For example, "tablet_layout_id": null falls through to
            // layout_id.
            if (!layoutIdTabletString.isNullOrEmpty() && layoutIdTabletString != "null") {
                APLogger.debug("DataLoader", "Using tablet layout $layoutIdTabletString")

                // The chosen id is written to both persistent and session storage, under different
                // keys.
                LocalStorage.set("default_layout_id", layoutIdTabletString)
                SessionStorage.set("rivers_configuration_id", layoutIdTabletString)
                return
            }
        }

        // Use tv / mobile layout
        val layoutIdMobileString = generalSettingsJsonObject.optString(LAYOUT_ID_MOBILE_KEY)
        // The same checks apply as for the tablet id. With no usable id, both storages are left
        // unchanged.
        if (!layoutIdMobileString.isNullOrEmpty() && layoutIdMobileString != "null") {
            APLogger.debug("DataLoader", "Using mobile layout $layoutIdMobileString")
            LocalStorage.set("default_layout_id", layoutIdMobileString)
            SessionStorage.set("rivers_configuration_id", layoutIdMobileString)
        } else {
            APLogger.error("DataLoader",
                "Layout id is not found in the remote configuration, please update project in Zapp")
        }
    }

    /**
     * Receives DataLoader initialization callbacks
     */
    interface IDataLoaderDelegate {
        /**
         * Called when DataLoader starts its initialization
         */
        fun onStart()
        /**
         * Called when remote_configurations.json has been loaded
         *
         * @param json remote_configurations.json data as JSONObject
         */
        fun onRemoteConfigurationAvailable(json: JSONObject)
    }

    @JvmStatic
    fun getPluginsUrl() : String = APAppMetaData.buildUrl("plugin_configurations","plugin_configurations.json")

    @JvmStatic
    fun getRemoteConfigurationUrl(): String = APAppMetaData.buildUrl("remote_configurations", "remote_configurations.json")
}
