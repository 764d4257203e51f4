/*
 * Delivers published objects by reflection to subscribed methods whose parameter type fits.
 * Publish walks a snapshot of the copy-on-write list, so a subscription made during a delivery
 * only sees later events.
 */
package com.calletro.eventbus

import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Marks a subscriber's one-argument method: it receives every published event that its parameter
 * type accepts.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class Subscribe

/**
 * The name an event type goes by on the bus.
 */
@Target(AnnotationTarget.CLASS)
annotation class EventBusType(val name: String)

class EventBus {
    /**
     * Each subscribed method with the object it belongs to.
     */
    internal val subscriptions = CopyOnWriteArrayList<Pair<Any, Method>>()

    /**
     * Calls, on the publishing thread, every subscribed method whose parameter type accepts [event].
     */
    fun publish(event: Any) {
        for ((subscriber, method) in subscriptions) {
            // A method taking Any receives every event. Reading index 0 is sound because
            // subscribeObject only adds one-argument methods.
            if (method.parameterTypes[0].isInstance(event)) {
                method.invoke(subscriber, event)
            }
        }
    }

    companion object {
        @JvmStatic
        val instance = EventBus()
    }
}
