/*
 * Stores each namespace as one JSON string in SharedPreferences, so every read parses that string
 * and every write rewrites the whole namespace. init must run first, since every other method
 * reads preferences.
 */
package com.calletro.storage

import android.content.Context
import android.content.SharedPreferences
import com.calletro.eventbus.EventBus
import com.calletro.storage.api.IStorage
import com.calletro.storage.api.events.KeyChanged
import com.calletro.storage.api.events.KeyRemoved
import org.json.JSONObject

/**
 * Keeps its values across launches in the app's SharedPreferences, each namespace as one JSON
 * object.
 */
object LocalStorage : IStorage {
    private lateinit var preferences: SharedPreferences

    /**
     * Called at start with the application context.
     */
    @JvmStatic
    fun init(context: Context) {
        preferences = context.getSharedPreferences("local_storage", Context.MODE_PRIVATE)
    }

    /**
     * Every preference key in this file counts as a namespace, including one whose keys were all
     * removed.
     */
    override val namespaces: Set<String>
        get() = preferences.all.keys

    override fun getNamespace(namespace: String): Map<String, String>? =
        preferences.getString(namespace, null)?.let { json ->
            JSONObject(json).let { values -> values.keys().asSequence().associateWith { values.getString(it) } }
        }

    override fun get(key: String, namespace: String): String? = getNamespace(namespace)?.get(key)

    /**
     * Synchronized together with remove, so two writers cannot read the same old namespace and
     * drop each other's key.
     */
    @Synchronized
    override fun set(key: String, value: String, namespace: String) {
        write(namespace, (getNamespace(namespace) ?: emptyMap()) + (key to value))
        EventBus.instance.publish(KeyChanged(key, namespace, value))
    }

    @Synchronized
    override fun remove(key: String, namespace: String) {
        // Removing the last key stores an empty object, so getNamespace then returns an empty map
        // rather than null.
        write(namespace, (getNamespace(namespace) ?: emptyMap()) - key)
        EventBus.instance.publish(KeyRemoved(key, namespace))
    }

    private fun write(namespace: String, values: Map<String, String>) {
        preferences.edit().putString(namespace, JSONObject(values).toString()).apply()
    }
}
