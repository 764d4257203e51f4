/*
 * Exposes every registered storage to the debug console as commands of the form
 * storage.<type>.<action>, where action is set, get, delete or list. commands() builds the names
 * from the current Storages registry, and handle() splits a command, looks up the storage by its
 * type and passes the action and the raw argument string to execute. Format errors and unknown
 * storages or actions are logged through APLogger rather than thrown.
 */
package app.profiler

import com.calletro.debugging.ConsoleCommands
import com.calletro.storage.api.IStorage
import com.calletro.storage.api.Storages
import com.calletro.util.APLogger

class StorageCommandHandler : ConsoleCommands.ICommandHandler {

    companion object {
        const val TAG = "StorageCmdHandler"
    }

    override fun commands(): Set<String> {
        val commands = mutableListOf<String>()

        // Four names per registered storage, so a storage under key "prefs" yields
        // storage.prefs.set, storage.prefs.get, storage.prefs.delete and storage.prefs.list.
        for ((key, _) in Storages.getStorages()) {
            commands.addAll(
                listOf(
                    "set",
                    "get",
                    "delete",
                    "list"
                ).map { "storage.$key.$it" }
            )
        }

        return commands.toSet()
    }

    override fun handle(command: String, args: String?) {
        // With limit 4, any further dots stay in the last part, so "storage.prefs.get" gives
        // [storage, prefs, get]; the first part is never checked.
        val parts = command.split(".", limit = 4)

        if (parts.size < 3) {
            APLogger.error(TAG, "Wrong format")
            return
        }

        val type = parts[1]
        val storage = Storages.getStorages()[type]

        if (storage == null) {
            APLogger.error(TAG, "Storage type $type is not registered")
            return
        }

        execute(storage, parts[2], args)
    }

    private fun execute(storage: IStorage, action: String, args: String?) {
        when (action) {
            "set" -> setEntry(storage, args)
            "get" -> getEntry(storage, args)
            "delete" -> deleteEntry(storage, args)
            "list" -> listNamespaces(storage)
            else -> APLogger.error(TAG, "Unsupported storage action $action")
        }
    }

    private fun parseArgs(args: String?, expectedLength: Int, errorMessage: String): List<String>? {
        if (args.isNullOrEmpty()) {
            APLogger.error(TAG, errorMessage)
            return null
        }

        // Splits on single spaces and drops empty pieces, so repeated spaces act as one separator
        // and a value cannot contain a space; fewer than expectedLength pieces logs errorMessage
        // and returns null.
        val parts = args.split(" ").map { it.trim() }.filter { it.isNotEmpty() }

        if (parts.size < expectedLength) {
            APLogger.error(TAG, errorMessage)
            return null
        }

        return parts
    }

    private fun setEntry(storage: IStorage, args: String?) {
        val parts = parseArgs(args, 2, "Missing arguments for set. Format is key value [namespace]")

        parts?.let { p ->
            val key = p[0]
            val value = p[1]
            // The optional third argument selects the namespace and defaults to "calletro.v2".
            val namespace = p.getOrNull(2) ?: IStorage.DEFAULT_NAMESPACE

            storage.set(key, value, namespace)
        }
    }

    private fun getEntry(storage: IStorage, args: String?) {
        val parts = parseArgs(args, 1, "Missing arguments for get. Format is key [namespace]")

        parts?.let { p ->
            val key = p[0]
            val namespace = p.getOrNull(1) ?: IStorage.DEFAULT_NAMESPACE
            val value = storage.get(key, namespace)

            // Logs the whole raw argument string, namespace included, next to the value that was
            // read.
            APLogger.info(TAG, "$args: $value")
        }
    }

    private fun deleteEntry(storage: IStorage, args: String?) {
        val parts = parseArgs(args, 1, "Missing arguments for delete. Format is key [namespace]")

        parts?.let { p ->
            val key = p[0]
            val namespace = p.getOrNull(1) ?: IStorage.DEFAULT_NAMESPACE

            storage.remove(key, namespace)

            APLogger.info(TAG, "deleted $args")
        }
    }

    private fun listNamespaces(storage: IStorage) {
        // Logs one map from each namespace name to that namespace's content.
        APLogger.getLogger().info(TAG, "Storage content", storage.namespaces.associateWith { storage.getNamespace(it) })
    }
}
