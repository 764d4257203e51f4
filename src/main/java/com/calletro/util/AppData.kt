/*
 * Holds the app's settings file and the data the loader sets: available localizations, the remote
 * configuration json and the app's strings. Settings are read once, when the object is first used.
 * The loaded values sit in volatile fields that each setter replaces whole, and persistAppData
 * writes all three to SharedPreferences.
 */
package com.calletro.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.Properties

/**
 * What the app knows of itself: its settings and what was loaded for it.
 */
object AppData {
    /**
     * The app's settings file, shipped with its code.
     */
    private val settings = Properties().apply {
        // With no settings.properties on the classpath nothing is loaded, so every setting falls
        // back to the empty default in getProperty.
        AppData::class.java.getResourceAsStream("/settings.properties")?.use { load(it) }
    }

    @Volatile
    private var availableLocalizations: List<String> = emptyList()

    @Volatile
    private var remoteConfigurationJson: String? = null

    @Volatile
    private var appLocalization: Map<String, String> = emptyMap()

    @JvmStatic
    fun getLocale(): Locale = Locale.getDefault()

    @JvmStatic
    fun getAvailableLocalizations(): List<String> = availableLocalizations

    @JvmStatic
    fun setAvailableLocalizations(localizations: List<String>) {
        availableLocalizations = localizations
    }

    @JvmStatic
    fun getRemoteConfigurationJson(): String? = remoteConfigurationJson

    @JvmStatic
    fun setRemoteConfigurationJson(json: String) {
        remoteConfigurationJson = json
    }

    /**
     * The app's strings in its language.
     */
    @JvmStatic
    fun setAppLocalization(localization: Map<String, String>) {
        appLocalization = localization
    }

    /**
     * A setting, or "" when it has none. A system property of the same name wins over the
     * settings file, so that a run can point the app at a server of its own.
     */
    @JvmStatic
    fun getProperty(key: String): String = System.getProperty(key) ?: settings.getProperty(key, "")

    /**
     * Saves what was loaded in the app's SharedPreferences.
     */
    @JvmStatic
    fun persistAppData(context: Context) {
        // apply() writes to disk in the background, and a null remote configuration removes that
        // entry rather than storing a value.
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit()
            .putString("remote_configuration", remoteConfigurationJson)
            .putString("available_localizations", JSONArray(availableLocalizations).toString())
            .putString("app_localization", JSONObject(appLocalization).toString())
            .apply()
    }
}
