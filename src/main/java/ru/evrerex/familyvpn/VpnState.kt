/*
 * Holds the VPN's current state and error text for the whole process, and notifies registered
 * listeners on the main thread after each change.
 */
package ru.evrerex.familyvpn

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

object VpnState {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    @Volatile var value: String = "disconnected"
        private set
    @Volatile var error: String = ""
        private set

    fun set(state: String, message: String = "") {
        value = state
        error = message
        // Listeners get no arguments and run later, so after two quick calls both notifications
        // may see only the last state.
        main.post { listeners.forEach { it() } }
    }

    fun observe(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: () -> Unit) {
        listeners.remove(listener)
    }
}
