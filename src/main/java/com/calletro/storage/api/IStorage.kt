/*
 * The contract both storages follow: string values under keys inside named namespaces, where calls
 * that omit the namespace use DEFAULT_NAMESPACE.
 */
package com.calletro.storage.api

/**
 * A key-value storage whose keys live in namespaces.
 */
interface IStorage {
    val namespaces: Set<String>

    fun set(key: String, value: String, namespace: String = DEFAULT_NAMESPACE)

    fun get(key: String, namespace: String = DEFAULT_NAMESPACE): String?

    fun remove(key: String, namespace: String = DEFAULT_NAMESPACE)

    /**
     * The namespace's keys and values, or null when it holds none.
     */
    fun getNamespace(namespace: String): Map<String, String>?

    companion object {
        const val DEFAULT_NAMESPACE = "calletro.v2"
    }
}
