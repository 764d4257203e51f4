/*
 * Reports the value of one storage entry to callback whenever the event bus delivers a matching
 * change, key removal or namespace removal. The object subscribes itself on construction and keeps
 * receiving events until unregister is called. Lookups ask every registered storage in turn.
 */
package storage

import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import com.calletro.storage.api.IStorage
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.KeyChanged
import com.calletro.storage.api.events.KeyRemoved
import com.calletro.storage.api.events.NamespaceRemoved

import eventbus.subscribeObject
import eventbus.unsubscribeObject

class StorageKeyObserver(keyName: String, val callback: (value: String?) -> Unit) {
    /**
     * Parsed once, e.g. "player.volume" gives key "volume" in namespace "player".
     */
    private val key = keyName.parseKey()

    init {
        EventBus.instance.subscribeObject(this)
    }

    @Subscribe
    fun onStorageKeyChanged(event: KeyChanged) {
        if (key.key == event.key && key.namespace == event.namespace) {
            callback(event.value)
        }
    }

    @Subscribe
    fun onStorageKeyRemoved(event: KeyRemoved) {
        if (key.key == event.key && key.namespace == event.namespace) {
            // A removed key reports null without consulting other storages.
            callback(null)
        }
    }

    @Subscribe
    fun onStorageNamespaceRemoved(event: NamespaceRemoved) {
        if (key.namespace == event.namespace) {
            // The namespace is gone here, so the value is looked up again and may be null or come
            // from another storage.
            callback(key.findValue())
        }
    }

    fun unregister() {
        EventBus.instance.unsubscribeObject(this)
    }

    fun currentValue() = key.findValue()

    data class StorageKey(
        val key: String,
        val namespace: String = IStorage.DEFAULT_NAMESPACE
    ) {
        override fun toString() = "Key(key=$key, namespace=$namespace)"
    }

    companion object {
        /**
         * The first non-null value in map iteration order wins; null means no storage holds the
         * key.
         */
        private fun StorageKey.findValue() = Storages.getStorages().values.firstNotNullOfOrNull {
            it.get(key, namespace)
        }

        // "namespace.key" splits at the first dot; without a dot the default namespace is used
        private fun String.parseKey() = indexOf(".").let { index ->
            if (index == -1) {
                StorageKey(this)
            } else {
                // "a.b.c" gives namespace "a" and key "b.c".
                StorageKey(substring(index + 1), substring(0, index))
            }
        }
    }
}
