/*
 * Runs the VPN as a foreground service: CONNECT and DISCONNECT intents are handed to the
 * application's worker, where the synchronized connect and disconnect build up and tear down one
 * session at a time. connect takes a lease, fetches the profile through the origin's session,
 * establishes the tunnel and starts VpnCore on its file descriptor. It then starts a network
 * monitor whose publish and underlying callbacks feed interface changes to the core and to
 * Android's underlying-network list. disconnect closes those pieces, releases the lease and
 * installs a fresh gate and fresh reset tickets, so the next connect starts empty. Progress goes
 * to VpnState, and protect, interface-update and reset steps go to the process-wide diagnostics.
 */
package ru.evrerex.familyvpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import vpncore.VpnCore

class FamilyVpnService : VpnService() {
    companion object {
        const val CONNECT = "ru.evrerex.familyvpn.CONNECT"
        const val DISCONNECT = "ru.evrerex.familyvpn.DISCONNECT"

        /**
         * One per process, so the screen can show its report after the service has stopped.
         */
        internal val diagnostics = NetworkDiagnostics()
    }

    private val app get() = application as FamilyApplication
    /**
     * Non-null only while a session is up: connect uses it to ignore a second start, and
     * disconnect uses it to decide whether there is anything to tear down.
     */
    private var origin: AccessOrigin? = null
    /**
     * The value from app.acquireConnection, handed back to releaseConnection; 0 when no lease is
     * held.
     */
    private var lease = 0L
    private var tunnel: ParcelFileDescriptor? = null
    private var privacy: CoreSnapshotPrivacy? = null
    /**
     * Whatever privacy.prepare returned, kept so that disconnect can pass it back to finish.
     */
    private var placeholder: SnapshotNode? = null
    private var core: VpnCore? = null
    private var monitor: AndroidNetworkMonitor? = null
    /**
     * Vars because disconnect replaces both with new instances after closing them, so the next
     * session never reuses closed ones.
     */
    private var gate = NetworkListenerGate<VpnCore>()
    private var tickets = NetworkResetTickets()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            CONNECT -> {
                // startForeground is called here on the main thread, before handing off to the
                // worker, because MainActivity starts this service with startForegroundService,
                // which needs a prompt startForeground.
                startForeground(1, notification())
                val origin = AccessOrigin.saved(intent.getStringExtra("access_origin"))
                app.worker.execute { connect(origin) }
            }
            DISCONNECT -> app.worker.execute { disconnect(true) }
        }
        // Any other action, or a null intent, does nothing, and START_NOT_STICKY keeps Android
        // from recreating the service after it is killed.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Called when Android takes the VPN away; userStop is false, so the saved enabled flag
        // stays true.
        app.worker.execute { disconnect(false) }
    }

    override fun onDestroy() {
        // Runs on the main thread, and @Synchronized makes it wait for a connect that is still
        // running on the worker.
        disconnect(false)
        super.onDestroy()
    }

    private fun notification(): Notification {
        // Creating a channel whose id already exists does not create a second one, so calling this
        // on every CONNECT is harmless.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, "vpn").setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle("FamilyVPN").setContentText("VPN включён").setOngoing(true).build()
    }

    @Synchronized
    private fun connect(target: AccessOrigin) {
        // A repeated CONNECT while a session is up does nothing.
        if (origin != null) return
        // A refused lease starts nothing.
        lease = app.acquireConnection(target) ?: return disconnect(false)
        // origin is set only once a lease is granted, so disconnect releases a lease only when one
        // is held.
        origin = target
        try {
            VpnState.set("connecting")
            // commit writes the flag synchronously before any network work, so the wish to be on
            // survives a failed connect; only a user stop clears it.
            getSharedPreferences(target.intentPreferences, MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
            val session = app.sessionFor(target)
            val profile = session.api.fetchProfile()
            val tun = Builder().setSession(target.title).addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0)
                .establish() ?: error("tunnel_not_established")
            tunnel = tun
            privacy = CoreSnapshotPrivacy(noBackupFilesDir, File(noBackupFilesDir, "core"), File(noBackupFilesDir, "core/work"))
                .also { placeholder = it.prepare() }
            // Sockets the core opens are passed to protectSocket so that they bypass the tunnel.
            val started = VpnCore(::protectSocket)
            core = started
            started.start(profile.toString(), tun.fd)
            val outbounds = profile.getJSONArray("outbounds")
            // Lists each outbound's type in profile order, for example ["hysteria2", "direct"],
            // and records the kind derived from that list.
            diagnostics.coreStarted(diagnosticKind((0 until outbounds.length()).map { outbounds.getJSONObject(it).getString("type") }))
            VpnState.set("connected")
            val watcher = AndroidNetworkMonitor(getSystemService(ConnectivityManager::class.java), ::publish, ::underlying, diagnostics)
            monitor = watcher
            watcher.start()
            // The core is attached to the gate only once the monitor is running, and
            // listenerChanged follows the attach so the monitor learns that a listener is now
            // present.
            gate.attach(started)
            watcher.listenerChanged()
            // A failed heartbeat is ignored so it cannot undo a working connection.
            runCatching { session.api.heartbeat("connected") }
        } catch (error: Exception) {
            disconnect(false)
            // Set after disconnect, which sets "disconnected" when origin was non-null, so the
            // error state is the last thing observers see.
            VpnState.set("error", (error as? ApiFailure)?.message ?: "Не удалось подключить VPN. Попробуйте ещё раз.")
        }
    }

    @Synchronized
    private fun disconnect(userStop: Boolean) {
        if (origin != null) {
            VpnState.set("stopping")
            // The monitor is closed first so that no new publish arrives. The gate and tickets are
            // closed next so queued updates and resets stop, and only then are the core, the
            // tunnel and the snapshot privacy finished.
            monitor?.close()
            gate.close()
            tickets.close()
            core?.close()
            runCatching { tunnel?.close() }
            placeholder?.let { expected -> runCatching { privacy?.finish(expected) } }
            diagnostics.closed()
            app.releaseConnection(lease)
            VpnState.set("disconnected")
        }
        if (userStop) {
            // Falls back to app.origin when no session is up, so a DISCONNECT with nothing running
            // still clears the current origin's flag.
            getSharedPreferences((origin ?: app.origin).intentPreferences, MODE_PRIVATE).edit().putBoolean("enabled", false).commit()
        }
        // This runs even when nothing was connected, so each path through disconnect leaves the
        // fields at their empty values and stops the service.
        origin = null; lease = 0L; tunnel = null; privacy = null; placeholder = null; core = null; monitor = null
        gate = NetworkListenerGate(); tickets = NetworkResetTickets()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * An exception is recorded and turned into false rather than reaching the core.
     */
    private fun protectSocket(socket: java.net.Socket): Boolean = try {
        protect(socket).also { diagnostics.record(if (it) DiagnosticEvent.PROTECT_TRUE else DiagnosticEvent.PROTECT_FALSE) }
    } catch (error: Exception) {
        diagnostics.failed(DiagnosticEvent.PROTECT_FAILED, error)
        false
    }

    // Runs on the monitor's thread.
    private fun publish(snapshot: AndroidNetworkMonitor.NetworkSnapshot?, resetSameInterface: Boolean) {
        val path = snapshot?.path
        gate.publish { listener ->
            diagnostics.record(DiagnosticEvent.NATIVE_UPDATE_BEGIN)
            try {
                // With no network, path is null, so the core gets a null name, index -1 and
                // metered false.
                listener.updateDefaultInterface(path?.name, path?.index ?: -1, path?.metered ?: false)
                diagnostics.record(DiagnosticEvent.NATIVE_UPDATE_RETURNED)
            } catch (error: Exception) {
                diagnostics.failed(DiagnosticEvent.NATIVE_UPDATE_FAILED, error)
            }
        }
        monitor?.reapplyUnderlying()
        // observe returns null when no reset is needed, for example when only the DNS list changed
        // on the same path and resetSameInterface is false.
        val ticket = tickets.observe(path, resetSameInterface) ?: return
        diagnostics.record(DiagnosticEvent.RESET_REQUESTED)
        // The reset waits for the worker and happens only if the same network is still the one published.
        val current = tickets
        // Capturing the current ticket set means a reset queued before disconnect is checked
        // against that session's closed tickets, not the next session's.
        app.worker.execute {
            // take succeeds once per ticket and only while the path matches the monitor's current
            // one; a ticket for path id 7 fails if the monitor now reports id 8.
            if (!current.take(ticket, monitor?.snapshot?.path)) return@execute
            diagnostics.record(DiagnosticEvent.RESET_BEGIN)
            try {
                // core is null after disconnect, so a late reset does nothing.
                core?.resetNetwork()
                diagnostics.record(DiagnosticEvent.RESET_RETURNED)
            } catch (error: Exception) {
                diagnostics.failed(DiagnosticEvent.RESET_FAILED, error)
            }
        }
    }

    private fun underlying(snapshot: AndroidNetworkMonitor.NetworkSnapshot?) {
        try {
            // A null snapshot passes null, which lets Android fall back to its default network.
            val set = setUnderlyingNetworks(snapshot?.let { arrayOf(it.network) })
            diagnostics.record(if (set) DiagnosticEvent.UNDERLYING_TRUE else DiagnosticEvent.UNDERLYING_FALSE)
        } catch (error: Exception) {
            diagnostics.failed(DiagnosticEvent.UNDERLYING_FAILED, error)
        }
    }
}
