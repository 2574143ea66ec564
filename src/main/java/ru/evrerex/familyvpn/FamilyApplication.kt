/*
 * Keeps one lazily created session per access origin, each pairing a SecureStore with an ApiClient
 * built on it. It delegates origin selection, permission flags and connection leases to
 * OriginSessionPolicy, and its synchronized methods share the instance lock. onCreate restores the
 * saved origin and schedules updates, so the getters that use the policy need it to have run
 * first.
 */
package ru.evrerex.familyvpn

import android.app.Application
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FamilyApplication : Application() {
    data class Session(val origin: AccessOrigin, val store: SecureStore, val api: ApiClient)

    private val sessions = mutableMapOf<AccessOrigin, Session>()
    private lateinit var origins: OriginSessionPolicy
    /**
     * A single thread runs submitted tasks one at a time, in order.
     */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    lateinit var updates: AppUpdates
        private set

    val origin get() = origins.selected
    val store get() = currentSession().store
    val api get() = currentSession().api
    /**
     * This always uses the SOFIA session, whatever origin is selected.
     */
    val updateApi get() = sessionFor(AccessOrigin.SOFIA).api

    override fun onCreate() {
        super.onCreate()
        val saved = getSharedPreferences("access-mode", MODE_PRIVATE).getString("selected", null)
        origins = OriginSessionPolicy(AccessOrigin.saved(saved))
        updates = AppUpdates(this)
        updates.schedule()
    }

    // One session per origin, created on first use.
    @Synchronized
    fun sessionFor(origin: AccessOrigin): Session = sessions.getOrPut(origin) {
        val store = SecureStore(this, origin)
        Session(origin, store, ApiClient(this, store))
    }

    @Synchronized
    fun currentSession(): Session = sessionFor(origin)

    // Switching is not allowed while the VPN is active.
    @Synchronized
    fun canSwitchOrigin() = origins.canSwitch() && VpnState.value !in listOf("connecting", "connected", "stopping")

    @Synchronized
    fun selectOrigin(origin: AccessOrigin): Boolean {
        if (origin == origins.selected) return true
        if (!canSwitchOrigin()) return false
        // commit writes synchronously; if it returns false, select is skipped and the switch is
        // refused.
        val saved = getSharedPreferences("access-mode", MODE_PRIVATE).edit().putString("selected", origin.id).commit()
        return saved && origins.select(origin)
    }

    @Synchronized
    fun permissionPending(origin: AccessOrigin, pending: Boolean) = origins.permission(origin, pending)

    @Synchronized
    fun acquireConnection(origin: AccessOrigin) = origins.acquire(origin)

    @Synchronized
    fun releaseConnection(lease: Long) {
        origins.release(lease)
    }
}
