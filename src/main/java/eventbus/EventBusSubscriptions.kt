/*
 * Adds and removes bus subscriptions by reflecting over an object's public methods.
 */
package eventbus

import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe

/**
 * Registers the [Subscribe] methods of [subscriber] that take one argument.
 */
fun EventBus.subscribeObject(subscriber: Any) {
    // Subscribing the same object twice adds its methods twice, so each event reaches them twice.
    subscriber.javaClass.methods
        .filter { it.isAnnotationPresent(Subscribe::class.java) && it.parameterTypes.size == 1 }
        .forEach { subscriptions.add(subscriber to it) }
}

/**
 * Drops every method of [subscriber] from the bus.
 */
fun EventBus.unsubscribeObject(subscriber: Any) {
    subscriptions.removeAll { it.first === subscriber }
}
