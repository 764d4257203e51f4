/*
 * Exposes play, pause, absolute seek and relative seek on an IPlayer as debug console commands.
 * handle queues each command on the main looper. There, seek arguments in seconds are converted to
 * milliseconds and checked against the player's seekable duration before seekTo, ff or rw is
 * called. Unknown command names are ignored.
 */
package app.sollelia

import android.os.Handler
import android.os.Looper

import com.calletro.debugging.ConsoleCommands
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.util.APLogger

internal class PlayerCommandHandler(val player: IPlayer) : ConsoleCommands.ICommandHandler {
    /**
     * Commands therefore run after handle returns, in the order they were posted.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun commands(): Set<String> =
        setOf(
            COMMAND_PLAY,
            COMMAND_PAUSE,
            COMMAND_SEEK,
            COMMAND_SEEK_RELATIVE,
        )

    override fun handle(
        command: String,
        argument: String?,
    ) {
        // Player commands are executed on the main thread.
        handler.post {
            when (command) {
                COMMAND_PLAY -> player.play()
                COMMAND_PAUSE -> player.pause()
                COMMAND_SEEK -> seekAbsolute(argument)
                COMMAND_SEEK_RELATIVE -> seekRelative(argument)
            }
        }
    }

    private fun seekAbsolute(argument: String?) {
        if (argument.isNullOrEmpty()) {
            APLogger.error(TAG, "No arguments provided, absolute position in seconds expected (negative values to seek relative to the end)")
            return
        }
        val seekableDuration = player.seekableDuration
        // A seekable duration of 0 is taken to mean that seeking isn't possible.
        if (seekableDuration == 0L) {
            APLogger.error(TAG, "Seek is not supported")
        } else {
            val argumentValue = argument.toFloatOrNull()
            if (argumentValue == null) {
                APLogger.error(TAG, "Could not parse argument $argument, absolute position in seconds expected")
            } else if (argumentValue >= 0) {
                // For example, "12.5" becomes 12500 ms, capped at the seekable duration.
                player.seekTo(argumentValue.toMillis().coerceAtMost(seekableDuration))
            } else {
                // Negative values count back from the end: with a duration of 60000, "-10" seeks
                // to 50000, and "-90" is clamped to 0.
                player.seekTo((seekableDuration + argumentValue.toMillis()).coerceIn(0L, seekableDuration))
            }
        }
    }

    private fun seekRelative(argument: String?) {
        if (argument.isNullOrEmpty()) {
            APLogger.error(TAG, "No arguments provided, delta in seconds expected")
            return
        }

        if (0L == player.seekableDuration) {
            APLogger.error(TAG, "Seek is not supported")
        } else {
            val argumentValue = argument.toFloatOrNull()
            if (argumentValue == null) {
                APLogger.error(TAG, "Could not parse argument $argument, delta in seconds expected")
            } else if (argumentValue == 0F) {
                APLogger.error(TAG, "Ignored zero relative seek")
            } else if (argumentValue > 0) {
                player.ff(argumentValue.toMillis())
            } else {
                // rw takes a positive magnitude, so "-5" becomes rw(5000).
                player.rw(-argumentValue.toMillis())
            }
        }
    }

    companion object {
        private const val TAG = "SolleLia.ConsoleCommandHandler"

        private const val COMMAND_PLAY = "player.play"
        private const val COMMAND_PAUSE = "player.pause"
        private const val COMMAND_SEEK = "player.seek"
        private const val COMMAND_SEEK_RELATIVE = "player.offset"

        /**
         * The conversion truncates toward zero, so "0.0004" passes the zero check in seekRelative
         * but still becomes ff(0).
         */
        private fun Float.toMillis() = (this * 1000).toLong()
    }
}
