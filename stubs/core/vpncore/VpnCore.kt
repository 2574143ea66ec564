/*
 * Stand-in for the VPN core engine, which cannot be had here. It connects nowhere: it checks and keeps
 * what the service gives it (the configuration, the tunnel, the default interface, resets) where a run can
 * read it, and has the platform protect the one socket it opens, as the engine does for its own.
 */
package vpncore

import java.net.Socket
import org.json.JSONObject

class VpnCore(private val protect: (Socket) -> Boolean) {
    @Volatile var configuration: JSONObject? = null; private set
    @Volatile var tunnel = -1; private set
    @Volatile var defaultInterface: String? = null; private set
    @Volatile var resets = 0; private set
    @Volatile var closed = false; private set
    private var socket: Socket? = null

    fun start(configuration: String, tunnel: Int) {
        check(!closed && this.configuration == null && tunnel >= 0)
        val parsed = JSONObject(configuration)
        require(parsed.getJSONArray("outbounds").length() > 0)
        socket = Socket().also { check(protect(it)) { "socket_not_protected" } }
        this.configuration = parsed
        this.tunnel = tunnel
        current = this
    }

    /** A null name means there is no usable network. */
    fun updateDefaultInterface(name: String?, index: Int, expensive: Boolean) {
        check(!closed)
        defaultInterface = name?.let { "$it#$index${if (expensive) " metered" else ""}" }
    }

    fun resetNetwork() {
        check(!closed && configuration != null)
        resets += 1
    }

    fun close() {
        closed = true
        socket?.close()
    }

    companion object {
        /** The last core started in this process. */
        @Volatile var current: VpnCore? = null; private set
    }
}
