/*
 * Drives FamilyVpnService through CONNECT and DISCONNECT commands and checks what each leaves
 * behind: VpnState, the core's configuration and closure, the enabled preference, whether the
 * origin may be switched, diagnostic counters, and the configuration placeholder on disk. Each
 * command waits for app.worker, so the service's work is done before the assertions run. The
 * network test feeds ConnectivityManager callbacks on the monitor's own thread and polls the core
 * for the default interface and resets that follow.
 */
package ru.evrerex.familyvpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.system.Os
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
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
    /**
     * This is the same preference the package-replaced receiver reads; it defaults to false when
     * never written.
     */
    private val enabled get() = app.getSharedPreferences(AccessOrigin.SOFIA.intentPreferences, Context.MODE_PRIVATE).getBoolean("enabled", false)

    init {
        // The user has agreed to the VPN.
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * The service is created once per test instance; each command then starts it again.
     */
    private val service = Robolectric.buildService(FamilyVpnService::class.java).create()

    private fun command(action: String) {
        // As UpdateReplacedReceiver and the screen send it.
        service.withIntent(Intent(app, FamilyVpnService::class.java).setAction(action).putExtra("access_origin", AccessOrigin.SOFIA.id))
            .startCommand(0, 1)
        // Blocks until an empty task submitted to app.worker has run; the assertions after each
        // command rely on this to see the command's work finished.
        app.worker.submit {}.get()
    }

    /**
     * Polls every 20 ms and fails after 5 seconds.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    /**
     * Finds the one line "count_NAME=..." in the rendered diagnostics and parses its value; for
     * example, "count_CLOSED=3" gives 3. single throws if the line is missing or appears twice.
     */
    private fun count(event: DiagnosticEvent) = FamilyVpnService.diagnostics.render(DiagnosticProfileKind.UNKNOWN)
        .lines().single { it.startsWith("count_${event.name}=") }.substringAfter('=').toLong()

    @Test
    fun connectThenDisconnect() {
        app.api.login("anna", "anna-secret")
        // The counters live on the companion and outlast each test, so assertions compare against
        // this snapshot instead of absolute values.
        val before = DiagnosticEvent.entries.associateWith(::count)
        command(FamilyVpnService.CONNECT)
        assertEquals("connected", VpnState.value)
        val core = VpnCore.current!!
        assertEquals(app.store.read().getJSONObject("profile").toString(), core.configuration.toString())
        val placeholder = File(app.noBackupFilesDir, "core/configuration.json")
        // Masking with 511 (0777) keeps only the permission bits, and 0b100000000 is 256, that is
        // 0400: readable by the owner only.
        assertEquals(0b100000000, Os.lstat(placeholder.path).st_mode and 511)
        assertTrue(enabled)
        assertFalse(app.canSwitchOrigin())
        assertTrue(FamilyVpnService.diagnostics.render(DiagnosticProfileCache.lastFetched(0)).contains("active_kind=AUTO"))
        // Each of these two events must be counted exactly once by this connect.
        for (event in listOf(DiagnosticEvent.PROTECT_TRUE, DiagnosticEvent.CORE_STARTED)) assertEquals(before.getValue(event) + 1, count(event))

        command(FamilyVpnService.DISCONNECT)
        assertEquals("disconnected", VpnState.value)
        assertTrue(core.closed)
        assertTrue(app.canSwitchOrigin())
        assertFalse(enabled)
        // After disconnect the placeholder is still there but empty.
        assertTrue(placeholder.exists() && placeholder.length() == 0L)
        assertTrue(FamilyVpnService.diagnostics.render(DiagnosticProfileCache.lastFetched(0)).contains("active_kind=UNKNOWN"))
        assertEquals(before.getValue(DiagnosticEvent.CLOSED) + 1, count(DiagnosticEvent.CLOSED))
    }

    @Test
    fun deniedConnectReleasesEverything() {
        // The profile for this account is refused, so the connect must end in the access-expired
        // error and release the origin lock and the enabled flag.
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
        // single also asserts that the service registered exactly one network callback.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val capabilities = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build()
        // Callbacks arrive on the monitor's own thread, the newest handler thread.
        val looper = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.isAlive }.maxBy { it.id }.looper
        // Posts the action to the monitor's looper and blocks until it has run, so callbacks
        // arrive in order and are handled before the next step.
        fun deliver(action: () -> Unit) = CountDownLatch(1).also { done -> Handler(looper).post { action(); done.countDown() } }.await()
        // Simulates a network joining: available, then Wi-Fi with internet, not-VPN and
        // not-metered capabilities, then link properties on lo with one DNS server.
        fun join(id: Int) = ShadowNetwork.newInstance(id).also { network ->
            deliver {
                callback.onAvailable(network)
                callback.onCapabilitiesChanged(network, capabilities)
                callback.onLinkPropertiesChanged(network, LinkProperties().apply {
                    interfaceName = "lo"
                    addLinkAddress(LinkAddress("127.0.0.1/8"))
                    addDnsServer(InetAddress.getByName("127.0.0.53"))
                })
            }
        }
        val first = join(101)
        // The expected value has no " metered" suffix because the capabilities include
        // NOT_METERED; the first network causes no reset.
        await { core.defaultInterface == "lo#1" }
        assertEquals(0, core.resets)

        // Another network on the same interface and DNS: one reset, and the late loss of the first changes nothing.
        val second = join(102)
        // A second network with the same interface and DNS leads to exactly one reset.
        await { core.resets == 1 }
        deliver { callback.onLost(first) }
        // Losing the first network, which is no longer the current one, leaves the default
        // interface unchanged.
        assertEquals("lo#1", core.defaultInterface)

        deliver { callback.onLost(second) }
        // Once the last network is lost, the core is given a null interface, meaning no usable
        // network, and no further reset follows.
        await { core.defaultInterface == null }
        assertEquals(1, core.resets)
        // Disconnecting closes the core before the test ends.
        command(FamilyVpnService.DISCONNECT)
    }
}
