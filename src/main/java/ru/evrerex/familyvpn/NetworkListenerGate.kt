/*
 * Holds at most one listener under a lock; publish runs the action while holding the lock, and
 * after close, attach and publish do nothing.
 */
package ru.evrerex.familyvpn

internal class NetworkListenerGate<T : Any> {
    private val lock = Any()
    private var listener: T? = null
    private var closed = false

    fun attach(value: T) {
        synchronized(lock) {
            if (!closed) listener = value
        }
    }

    fun detach(value: T) {
        synchronized(lock) {
            // The identity check keeps a stale detach from removing a newer listener.
            if (listener === value) listener = null
        }
    }

    fun publish(action: (T) -> Unit) {
        synchronized(lock) {
            if (!closed) listener?.let(action)
        }
    }

    fun close() {
        synchronized(lock) {
            closed = true
            listener = null
        }
    }
}
