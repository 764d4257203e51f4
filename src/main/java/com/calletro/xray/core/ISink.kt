/*
 * Receives logged events; each implementation decides where they end up.
 */
package com.calletro.xray.core

/**
 * Where logged events go.
 */
interface ISink {
    fun log(event: Event)
}
