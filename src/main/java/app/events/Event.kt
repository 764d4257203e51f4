package app.events

/**
 * The envelope an event is published in: what happened and who published it.
 */
data class Event(val payload: Any, val source: String)
