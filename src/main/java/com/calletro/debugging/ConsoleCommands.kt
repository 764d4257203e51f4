/*
 * Sends a typed console line to every handler that registered its first word. Handlers sit in a
 * copy-on-write list, so a handler can register while a line is running. A line whose word no
 * handler takes is only logged.
 */
package com.calletro.debugging

import com.calletro.util.APLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The debug console's commands: handlers register the commands they take, and a typed line is
 * handed to them.
 */
class ConsoleCommands {

    interface ICommandHandler {
        fun commands(): Set<String>

        fun handle(command: String, args: String?)
    }

    private val handlers = CopyOnWriteArrayList<ICommandHandler>()

    fun register(handler: ICommandHandler) {
        handlers.add(handler)
    }

    /**
     * Runs a typed line "command rest": every handler whose commands() holds the command gets it,
     * with the rest of the line, or null when there is none.
     */
    fun execute(line: String) {
        val command = line.trim().substringBefore(' ')
        // For "storage.local.set colour blue" this gives "colour blue". "profiler.reset" has no
        // space, so the empty default becomes null.
        val rest = line.trim().substringAfter(' ', "").trim().ifEmpty { null }
        val targets = handlers.filter { command in it.commands() }

        if (targets.isEmpty()) {
            APLogger.error(TAG, "Unknown command $command")
        }
        targets.forEach { it.handle(command, rest) }
    }

    companion object {
        private const val TAG = "ConsoleCommands"

        @JvmStatic
        val instance = ConsoleCommands()
    }
}
