package com.seltafen.fitness.support.common

import androidx.lifecycle.Observer

/**
 * Calls onEventUnhandledContent only for an Event whose content has not been handled yet.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let { onEventUnhandledContent(it) }
    }
}
