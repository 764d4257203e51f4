/*
 * The events the storages publish on the bus when stored values change.
 */
package com.calletro.storage.api.events

data class KeyChanged(val key: String, val namespace: String, val value: String)

data class KeyRemoved(val key: String, val namespace: String)

data class NamespaceRemoved(val namespace: String)
