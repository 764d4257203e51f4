/*
 * The playback controls a player offers; ff and rw move relative to the current position.
 */
package com.calletro.quickbrickplayerplugin.api

interface IPlayer {
    /**
     * How far the source can be seeked, in ms; 0 when it can't.
     */
    val seekableDuration: Long

    fun play()

    fun pause()

    fun seekTo(ms: Long)

    fun ff(ms: Long)

    fun rw(ms: Long)
}
