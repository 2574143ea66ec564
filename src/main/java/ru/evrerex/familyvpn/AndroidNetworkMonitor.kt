/*
 * Follows the best non-VPN internet network through ConnectivityManager callbacks and builds a
 * NetworkPath from its transport, link properties and interface. The callbacks, scheduled lookups
 * and cleanup run on one private HandlerThread, so the plain fields are touched only there, while
 * closed and snapshot are volatile for other threads. Each callback updates cached pieces, feeds
 * NetworkPathState, then calls schedule. That posts one pending task gated by a
 * NetworkReadinessSchedule generation, and the task publishes a snapshot when state dispatches
 * one. start registers the callback; close unregisters it and quits the thread.
 */
package ru.evrerex.familyvpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch

/**
 * The default interfaceQuery returns the interface index, or -1 when the name is unknown or the
 * lookup throws. It also returns a deferred reader that gives the interface MTU only when it is
 * positive, and null otherwise.
 */
internal class AndroidNetworkMonitor(
    private val connectivity: ConnectivityManager,
    private val publish: (NetworkSnapshot?, Boolean) -> Unit,
    private val underlying: (NetworkSnapshot?) -> Unit,
    private val diagnostics: NetworkDiagnostics = NetworkDiagnostics(),
    private val interfaceQuery: (String) -> Pair<Int, () -> Int?> = { name ->
        val nic = runCatching { NetworkInterface.getByName(name) }.getOrNull()
        Pair(nic?.index ?: -1) { runCatching { nic?.mtu?.takeIf { it > 0 } }.getOrNull() }
    },
) {
    // Pairs the path with the exact Network it was built from.
    data class NetworkSnapshot(val network: Network, val path: NetworkPath)

    // Started at construction; every callback and task is delivered on its looper.
    private val thread = HandlerThread("nyrvo-network").also { it.start() }
    private val handler = Handler(thread.looper)

    @Volatile private var closed = false
    // Written only by the scheduled task and close; reapplyUnderlying reads it.
    @Volatile var snapshot: NetworkSnapshot? = null
        private set

    private val state = NetworkPathState()
    private val readiness = NetworkReadinessSchedule()

    private var registered = false
    // kind is 1 for Wi-Fi, 2 for cellular, 3 for Ethernet and 0 otherwise, checked in that order,
    // so a network with both Wi-Fi and cellular transports gets 1.
    private data class CapabilitiesSnapshot(val kind: Int, val metered: Boolean)
    private data class LinkSnapshot(
        val name: String,
        val addresses: List<String>,
        val dns: List<String>,
        val gateways: List<String>,
        val mtu: Int,
    )
    private var network: Network? = null
    private var capabilities: CapabilitiesSnapshot? = null
    private var properties: LinkSnapshot? = null
    // Holds the pending task so the next schedule or close can remove it; at most one is queued.
    private var scheduled: Runnable? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(current: Network) {
            if (closed) return
            val same = network == current
            diagnostics.record(
                DiagnosticEvent.AVAILABLE,
                if (same) -2 else 0,
                if (same) -2 else -1,
                if (same) -2 else 0,
                if (same) -2 else 0,
                if (same) -2 else 0,
            )
            // A different network invalidates readiness and drops the cached pieces, so a path
            // never mixes one network's link data with another's capabilities.
            if (!same) { readiness.invalidate(); capabilities = null; properties = null }
            network = current
            state.available(current.networkHandle)
            schedule()
        }

        override fun onCapabilitiesChanged(current: Network, nativeCapabilities: NetworkCapabilities) {
            // Updates for any network other than the one set by onAvailable are ignored.
            if (closed || network != current) return
            val metered = !nativeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            capabilities = CapabilitiesSnapshot(
                kind = when {
                    nativeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
                    nativeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
                    nativeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 3
                    else -> 0
                },
                metered = metered,
            )
            // The network counts as eligible for state only with both INTERNET and NOT_VPN.
            state.capabilities(current.networkHandle,
                nativeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    nativeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
                metered)
            diagnostics.record(DiagnosticEvent.CAPABILITIES, capabilities!!.kind,
                eligible = if (nativeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    nativeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) 1 else 0)
            schedule()
        }

        override fun onLinkPropertiesChanged(current: Network, linkProperties: LinkProperties) {
            if (closed || network != current) return
            diagnostics.record(DiagnosticEvent.LINK)
            properties = LinkSnapshot(
                name = linkProperties.interfaceName.orEmpty(),
                addresses = linkProperties.linkAddresses.map { address -> "${address.address.hostAddress?.substringBefore('%')}/${address.prefixLength}" },
                dns = linkProperties.dnsServers.mapNotNull { it.hostAddress },
                gateways = linkProperties.routes.filter { it.isDefaultRoute }.mapNotNull { it.gateway?.hostAddress },
                mtu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) linkProperties.mtu else 0,
            )
            schedule()
        }

        override fun onBlockedStatusChanged(current: Network, blocked: Boolean) {
            if (closed || network != current) return
            diagnostics.record(DiagnosticEvent.BLOCKED, blocked = if (blocked) 1 else 0)
            // Only a block invalidates readiness; an unblock just updates state and reschedules.
            if (blocked) readiness.invalidate()
            state.blocked(current.networkHandle, blocked)
            schedule()
        }

        override fun onLost(current: Network) {
            if (closed) return
            // A loss reported for a network already replaced is only recorded and leaves the
            // current one in place.
            if (network != current) {
                diagnostics.record(DiagnosticEvent.OLD_LOST_IGNORED)
                return
            }
            diagnostics.record(DiagnosticEvent.LOST, 0, -1, 0, 0, 0)
            readiness.invalidate()
            network = null; capabilities = null; properties = null
            state.lost(current.networkHandle)
            schedule()
        }
    }

    // Calling it again or after close does nothing. Android S and later use the best-matching
    // callback; older versions use requestNetwork. Both deliver on handler.
    fun start() {
        if (closed || registered) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        registered = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            connectivity.registerBestMatchingNetworkCallback(request, callback, handler)
        } else {
            connectivity.requestNetwork(request, callback, handler)
        }
    }

    // Posted so state is changed only on the monitor thread.
    fun listenerChanged() {
        handler.post {
            if (closed) return@post
            state.listenerChanged()
            schedule()
        }
    }

    // Resends the current snapshot, which may be null, to underlying on the monitor thread.
    fun reapplyUnderlying() {
        handler.post {
            if (!closed) underlying(snapshot)
        }
    }

    // A burst of callbacks collapses into one run, because each call cancels the pending task and
    // takes a fresh ticket. A null ticket stops scheduling, and a task whose generation went stale
    // exits.
    private fun schedule(delayMillis: Long = 0) {
        scheduled?.let(handler::removeCallbacks)
        val generation = readiness.ticket() ?: return
        val task = Runnable {
            if (closed || !readiness.isCurrent(generation)) return@Runnable
            val current = network
            val link = properties
            val capabilitiesSnapshot = capabilities
            // The path goes to state only once network, link and capabilities are all cached.
            if (current != null && link != null && capabilitiesSnapshot != null) {
                val (index, fallbackMtu) = interfaceQuery(link.name)
                diagnostics.record(
                    if (index >= 0 && link.name.isNotEmpty()) DiagnosticEvent.NIC_READY else DiagnosticEvent.NIC_WAITING,
                    capabilitiesSnapshot.kind,
                    index,
                    nic = if (index >= 0 && link.name.isNotEmpty()) 1 else 0,
                )
                state.properties(NetworkPath(
                    id = current.networkHandle,
                    name = link.name,
                    index = index,
                    addresses = link.addresses,
                    dns = link.dns,
                    gateways = link.gateways,
                    mtu = link.mtu.takeIf { it > 0 } ?: fallbackMtu() ?: 1500,
                    kind = capabilitiesSnapshot.kind,
                    metered = capabilitiesSnapshot.metered,
                ))
            }
            // A null decision ends this run without publishing or retrying.
            val decision = readiness.afterLookup(generation, state.waitingForProperties()) ?: return@Runnable
            if (decision.publish) {
                state.dispatch(true)?.let { signal ->
                    signal.path?.let { path ->
                        val target = current?.takeIf { it.networkHandle == path.id }
                        snapshot = target?.let { NetworkSnapshot(it, path) }
                    } ?: run { snapshot = null }
                    diagnostics.record(DiagnosticEvent.PATH_PUBLISHED, snapshot?.path?.kind ?: 0,
                        snapshot?.path?.index ?: -1, nic = if (snapshot == null) 0 else 1)
                    publish(snapshot, signal.resetSameInterface)
                }
            }
            // The retry is rescheduled only while not closed and the generation is still current.
            decision.retryDelayMs
                ?.takeIf { !closed && readiness.isCurrent(generation) }
                ?.run { schedule(this) }
        }
        handler.postDelayed(task, delayMillis)
        scheduled = task
    }

    fun close() {
        if (closed) return
        // Set first, so callbacks already queued return at once.
        closed = true
        val finished = CountDownLatch(1)
        val cleanup = Runnable {
            try {
                scheduled?.let(handler::removeCallbacks)
                scheduled = null
                readiness.close()
                if (registered) runCatching { connectivity.unregisterNetworkCallback(callback) }
                registered = false
                state.close()
                snapshot = null
            } finally { finished.countDown() }
        }
        // On the handler thread cleanup runs inline, since waiting would deadlock. Otherwise it is
        // posted and awaited; if posting fails, it runs on the caller's thread.
        if (Looper.myLooper() == handler.looper) cleanup.run()
        else if (handler.post(cleanup)) finished.await()
        else cleanup.run()
        // quitSafely still lets messages already due run, and the closed flag makes them no-ops.
        thread.quitSafely()
    }
}
