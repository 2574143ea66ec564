/*
 * Guards which origin is selected and which origin holds the active session lease. Mutators are
 * synchronized, while selected is volatile so it can be read without the lock. The selection can
 * change only when no permission is pending and no lease is outstanding. acquire hands out
 * increasing lease numbers, and release clears only the current lease.
 */
package ru.evrerex.familyvpn

class OriginSessionPolicy(initial: AccessOrigin = AccessOrigin.SOFIA) {
    @Volatile
    var selected = initial
        private set

    private var activeOrigin: AccessOrigin? = null
    private var currentLease = 0L
    private var nextLease = 0L
    private var permissionPending = false

    @Synchronized
    fun canSwitch(): Boolean = !permissionPending && currentLease == 0L

    @Synchronized
    fun select(origin: AccessOrigin): Boolean {
        if (origin == selected) return true
        if (!canSwitch()) return false
        selected = origin
        return true
    }

    @Synchronized
    fun permission(origin: AccessOrigin, pending: Boolean): Boolean {
        if (origin != selected) return false
        permissionPending = pending
        return true
    }

    @Synchronized
    fun acquire(origin: AccessOrigin): Long? {
        // Acquiring again for the active origin replaces the lease, so releasing the older lease
        // becomes a no-op.
        if (origin != selected ||
            (activeOrigin != null && activeOrigin != origin)
        ) return null
        permissionPending = false
        activeOrigin = origin
        currentLease = ++nextLease
        return currentLease
    }

    @Synchronized
    fun release(lease: Long) {
        if (lease != 0L && currentLease == lease) {
            currentLease = 0L
            activeOrigin = null
        }
    }
}
