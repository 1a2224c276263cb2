package com.seltafen.fitness.support.common

import org.greenrobot.eventbus.EventBus

/**
 * The app's event bus: the default greenrobot EventBus. Subscribing twice or unsubscribing an
 * unknown subscriber is ignored.
 */
object FitnessEventBus {

    private val bus: EventBus
        get() = EventBus.getDefault()

    fun subscribe(subscriber: Any) {
        if (!bus.isRegistered(subscriber)) bus.register(subscriber)
    }

    fun unSubscribe(subscriber: Any) {
        if (bus.isRegistered(subscriber)) bus.unregister(subscriber)
    }

    fun postEvent(event: Any) {
        bus.post(event)
    }

    fun postEventSticky(event: Any) {
        bus.postSticky(event)
    }

    fun <T> getStickyEvent(eventType: Class<T>): T? = bus.getStickyEvent(eventType)

    fun removeAllSticky() {
        bus.removeAllStickyEvents()
    }
}
