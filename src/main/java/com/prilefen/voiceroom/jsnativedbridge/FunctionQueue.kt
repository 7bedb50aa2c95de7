/*
 * Holds callbacks in first-in, first-out order until executeAll runs them.
 */
package com.prilefen.voiceroom.jsnativedbridge

import java.util.LinkedList
import java.util.Queue

class FunctionQueue {
    private val functionQueue: Queue<(() -> Unit)> = LinkedList()

    fun enqueueFunction(function: () -> Unit) {
        functionQueue.add(function)
    }

    fun executeAll() {
        // Emptiness is rechecked on every pass, so functions queued while draining also run.
        while (!functionQueue.isEmpty()) {
            val function = functionQueue.poll()
            function?.invoke()
        }
    }
}
