/*
 * Names the two storage objects so a caller can pick one by its type string.
 */
package com.calletro.storage.api

import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage

object Storages {
    /**
     * The storages by type, in the order they are searched.
     */
    @JvmStatic
    fun getStorages(): Map<String, IStorage> = mapOf("local" to LocalStorage, "session" to SessionStorage)
}
