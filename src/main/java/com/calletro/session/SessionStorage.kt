/*
 * Keeps namespaced string values in concurrent maps that last only for this process. After each
 * write it publishes a KeyChanged or KeyRemoved event on the caller's thread.
 */
package com.calletro.session

import com.calletro.eventbus.EventBus
import com.calletro.storage.api.IStorage
import com.calletro.storage.api.events.KeyChanged
import com.calletro.storage.api.events.KeyRemoved
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps its values in memory for one run of the app.
 */
object SessionStorage : IStorage {
    private val values = ConcurrentHashMap<String, MutableMap<String, String>>()

    override val namespaces: Set<String>
        get() = values.keys.toSet()

    /**
     * Returns a copy, so later writes do not change the caller's map and the caller cannot change
     * the store.
     */
    override fun getNamespace(namespace: String): Map<String, String>? = values[namespace]?.toMap()

    override fun get(key: String, namespace: String): String? = values[namespace]?.get(key)

    override fun set(key: String, value: String, namespace: String) {
        values.getOrPut(namespace) { ConcurrentHashMap() }[key] = value
        EventBus.instance.publish(KeyChanged(key, namespace, value))
    }

    override fun remove(key: String, namespace: String) {
        values[namespace]?.remove(key)
        // The event is published even when the key was absent, and a namespace emptied this way
        // stays listed.
        EventBus.instance.publish(KeyRemoved(key, namespace))
    }
}
