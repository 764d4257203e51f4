/*
 * Parses the plugin configurations JSON into Plugin objects keyed by identifier and serves them by
 * lookup. Each call to setRemotePluginConfiguration replaces the whole map in one volatile write,
 * so readers see either the old set or the new one.
 */
package com.calletro.plugin_manager

import org.json.JSONArray
import org.json.JSONObject

/**
 * A plugin of the app and its configuration, as the plugin configurations give them.
 */
data class Plugin(val identifier: String, val configuration: Map<String, Any?>)

class PluginManager {
    /**
     * The last plugin configurations json set.
     */
    @Volatile
    var configurationsJson: String? = null
        private set

    @Volatile
    private var plugins: Map<String, Plugin> = emptyMap()

    /**
     * Takes the plugin configurations: a JSON array of objects with an identifier and a
     * configuration.
     */
    fun setRemotePluginConfiguration(json: String) {
        // The string is stored before parsing. A string that fails to parse is still kept here,
        // and the previous plugins stay in place.
        configurationsJson = json
        val array = JSONArray(json)
        plugins = (0 until array.length()).map { array.getJSONObject(it) }.associate { entry ->
            val configuration = entry.optJSONObject("configuration") ?: JSONObject()
            val identifier = entry.getString("identifier")
            identifier to Plugin(identifier, configuration.keys().asSequence().associateWith { configuration.get(it) })
        }
    }

    fun getPlugin(identifier: String): Plugin? = plugins[identifier]

    companion object {
        private val instance = PluginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
