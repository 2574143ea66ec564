package ru.evrerex.familyvpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.system.Os
import java.io.File
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import ru.evrerex.familyvpn.host.HostRunner
import vpncore.VpnCore

@RunWith(HostRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication() as FamilyApplication
    private val enabled get() = app.getSharedPreferences(AccessOrigin.SOFIA.intentPreferences, Context.MODE_PRIVATE).getBoolean("enabled", false)

    init {
        // The user has agreed to the VPN.
        ShadowVpnService.setPrepareResult(null)
    }

    private val service = Robolectric.buildService(FamilyVpnService::class.java).create()

    private fun command(action: String) {
        // As UpdateReplacedReceiver and the screen send it.
        service.withIntent(Intent(app, FamilyVpnService::class.java).setAction(action).putExtra("access_origin", AccessOrigin.SOFIA.id))
            .startCommand(0, 1)
        app.getWorker().submit {}.get()
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    @Test
    fun connectThenDisconnect() {
        app.api.login("anna", "anna-secret")
        command(FamilyVpnService.CONNECT)
        assertEquals("connected", VpnState.value)
        val core = VpnCore.current!!
        assertEquals(app.store.read().getJSONObject("profile").toString(), core.configuration.toString())
        val placeholder = File(app.noBackupFilesDir, "core/configuration.json")
        assertEquals(0b100000000, Os.lstat(placeholder.path).st_mode and 511)
        assertTrue(enabled)
        assertFalse(app.canSwitchOrigin())
        assertTrue(FamilyVpnService.diagnostics.render(DiagnosticProfileCache.lastFetched(0)).contains("active_kind=AUTO"))

        command(FamilyVpnService.DISCONNECT)
        assertEquals("disconnected", VpnState.value)
        assertTrue(core.closed)
        assertTrue(app.canSwitchOrigin())
        assertFalse(enabled)
        assertTrue(placeholder.exists() && placeholder.length() == 0L)
        assertTrue(FamilyVpnService.diagnostics.render(DiagnosticProfileCache.lastFetched(0)).contains("active_kind=UNKNOWN"))
    }

    @Test
    fun deniedConnectReleasesEverything() {
        app.api.login("pavel", "pavel-secret")
        command(FamilyVpnService.CONNECT)
        assertEquals("error", VpnState.value)
        assertEquals("Срок доступа закончился. Продлите его в магазине.", VpnState.error)
        assertTrue(app.canSwitchOrigin())
        assertFalse(enabled)
    }

    @Test
    fun networkChangesReachTheCore() {
        app.api.login("boris", "boris-secret")
        command(FamilyVpnService.CONNECT)
        val core = VpnCore.current!!
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val capabilities = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build()
        fun join(id: Int) = ShadowNetwork.newInstance(id).also { network ->
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, capabilities)
            callback.onLinkPropertiesChanged(network, LinkProperties().apply {
                interfaceName = "lo"
                addLinkAddress(LinkAddress("127.0.0.1/8"))
                addDnsServer(InetAddress.getByName("127.0.0.53"))
            })
        }
        val first = join(101)
        await { core.defaultInterface == "lo#1" }
        assertEquals(0, core.resets)

        callback.onLost(first)
        join(102)
        await { core.resets == 1 }
        assertEquals("lo#1", core.defaultInterface)

        callback.onLost(ShadowNetwork.newInstance(102))
        await { core.defaultInterface == null }
        assertEquals(1, core.resets)
        command(FamilyVpnService.DISCONNECT)
    }
}
