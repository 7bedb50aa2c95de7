/*
 * Keeps one registry, shared by the whole process, that maps each event type to a list of
 * callbacks. Triggering an event calls every callback registered for that type in the order they
 * were added, and each callback gets the same data.
 */
package com.prilefen.voiceroom.eventmanager

class EventManager private constructor() {
    private val listenersMap = mutableMapOf<EventTypes, MutableList<(Any?) -> Boolean>>()

    companion object {
        val Instance: EventManager by lazy { EventManager() }
    }

    fun RegisterListener(eventType: EventTypes, listener: (Any?) -> Boolean) {
        // Creates the list on first registration, and adding the same lambda twice makes it run
        // twice.
        val listeners = listenersMap[eventType] ?: mutableListOf()
        listeners.add(listener)
        listenersMap[eventType] = listeners
    }

    fun UnregisterAllListener(eventType: EventTypes) {
        listenersMap[eventType]?.clear()
    }

    fun UnregisterListener(eventType: EventTypes, listener: (Any?) -> Boolean) {
        listenersMap[eventType]?.remove(listener)
    }

    fun TriggerEvent(eventType: EventTypes, eventData: Any? = null) {
        // Each listener's Boolean result is ignored, and a type that never had listeners does
        // nothing.
        listenersMap[eventType]?.forEach { it(eventData) }
    }
}
