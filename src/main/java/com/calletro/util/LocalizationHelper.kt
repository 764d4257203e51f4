package com.calletro.util

import com.calletro.plugin_manager.Plugin
import org.json.JSONObject

/**
 * Picks the app's strings out of a plugin's configuration for the device language.
 */
object LocalizationHelper {
    /**
     * The strings that the plugin's configuration gives under "localizations" for the app's
     * language; none when it gives none.
     */
    @JvmStatic
    fun fromPlugin(plugin: Plugin): Map<String, String> {
        val localizations = plugin.configuration["localizations"] as? JSONObject ?: return emptyMap()
        // The strings are keyed by language only, so a device set to en_US reads the "en" object.
        val strings = localizations.optJSONObject(AppData.getLocale().language) ?: return emptyMap()
        return strings.keys().asSequence().associateWith { strings.getString(it) }
    }
}
