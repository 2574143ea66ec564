/*
 * Checks the rule classes directly under HostRunner, each test building its own objects and
 * asserting exact outcomes: the origin lock policy, SecureStore on corrupted data, SupportDraft
 * identity and validation, ProfileTransportPolicy strictness, readiness back-off with reset
 * tickets, and CoreSnapshotPrivacy. The tests document the contracts that FamilyVpnService and
 * MainActivity rely on.
 */
package ru.evrerex.familyvpn

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ru.evrerex.familyvpn.AccessOrigin.SHOP_RF
import ru.evrerex.familyvpn.AccessOrigin.SOFIA
import ru.evrerex.familyvpn.host.HostRunner

@RunWith(HostRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication() as FamilyApplication

    @Test
    fun originLocksWhileConsentIsPendingOrALeaseIsHeld() {
        val policy = OriginSessionPolicy()
        // While consent is pending for one origin, selecting or leasing another is refused.
        assertTrue(policy.permission(SOFIA, true))
        assertFalse(policy.select(SHOP_RF))
        assertNull(policy.acquire(SHOP_RF))
        val stale = policy.acquire(SOFIA)!!
        val current = policy.acquire(SOFIA)!!
        // Two leases are held, and releasing the older one still leaves the origin locked; only
        // after both are released does select succeed.
        policy.release(stale)
        assertFalse(policy.select(SHOP_RF))
        policy.release(current)
        assertTrue(policy.select(SHOP_RF))
    }

    @Test
    fun unreadableStoreRefusesWritesAndKeepsItsBytes() {
        val store = SecureStore(app, SOFIA)
        store.update { it.put("device_id", "kept") }
        val file = File(app.noBackupFilesDir, SOFIA.accountFile)
        // Flipping the byte at offset 20 makes read return an empty object and set unavailable.
        // update then throws, and the file keeps the altered bytes.
        val bytes = file.readBytes().also { it[20] = (it[20] + 1).toByte() }
        file.writeBytes(bytes)
        assertEquals(0, store.read().length())
        assertTrue(store.unavailable)
        assertThrows(IllegalStateException::class.java) { store.update { it.put("device_id", "new") } }
        assertArrayEquals(bytes, file.readBytes())
    }

    @Test
    fun supportDraftKeepsItsRequestUntilDelivered() {
        val draft = SupportDraft(SOFIA.id, "0b6c1e3a-5d2f-4c1e-9a47-2f1d3c5b7a90")
        // Surrounding whitespace is trimmed. The submission stays the same until it is delivered,
        // edits are refused in between, and after delivery a new edit gets a new request id.
        draft.edit("  Не работает VPN \n")
        val sent = draft.submission()
        assertEquals("Не работает VPN", sent.message)
        assertEquals(sent, draft.submission())
        assertThrows(IllegalStateException::class.java) { draft.edit("Другой текст") }
        draft.delivered(sent)
        draft.edit("Ещё вопрос")
        assertNotEquals(sent.requestId, draft.submission().requestId)
        // The rejected values are whitespace only (including U+3000), a NUL, a lone surrogate, and
        // 3999 x plus two spaces. That last one is 4001 characters before trimming, while exactly
        // 4000 x passes, so the limit applies to the raw length.
        for (bad in listOf(" \u3000 ", "a\u0000b", "a\uD800b", "x".repeat(3999) + "  ")) assertFalse(bad, SupportDraft.validMessage(bad))
        assertTrue(SupportDraft.validMessage("x".repeat(4000)))
    }

    @Test
    fun transportPolicyRejectsAnyDeviation() {
        val pin = SOFIA.pin
        // The baseline hysteria2 plus direct pair, with final "direct" and endpointDirect true,
        // validates as LEGACY. Each triple below changes one thing: an extra key, a template
        // password, a port given as 443.0, a duplicate tag, the final outbound, or endpointDirect.
        // Each change must be refused.
        val hy2 = mapOf("type" to "hysteria2", "tag" to "proxy", "server" to "203.0.113.10", "server_port" to 443, "password" to "p".repeat(43),
            "tls" to mapOf("enabled" to true, "server_name" to "203.0.113.10", "insecure" to false, "certificate_public_key_sha256" to listOf(pin)))
        val direct = mapOf("type" to "direct", "tag" to "direct")
        assertEquals(ProfileTransportPolicy.Kind.LEGACY, ProfileTransportPolicy.validate(listOf(hy2, direct), "direct", true))
        for ((outbounds, final, endpointDirect) in listOf(
            Triple(listOf(hy2 + ("up_mbps" to 10), direct), "direct", true),
            Triple(listOf(hy2 + ("password" to "__PERSONAL_HYSTERIA_PASSWORD__"), direct), "direct", true),
            Triple(listOf(hy2 + ("server_port" to 443.0), direct), "direct", true),
            Triple(listOf(hy2 + ("tag" to "direct"), direct), "direct", true),
            Triple(listOf(hy2, direct), "proxy", true),
            Triple(listOf(hy2, direct), "direct", false),
        )) assertThrows(IllegalArgumentException::class.java) { ProfileTransportPolicy.validate(outbounds, final, endpointDirect) }
        // Null metadata is accepted for LEGACY but refused for AUTO.
        ProfileTransportPolicy.validateMetadata(ProfileTransportPolicy.Kind.LEGACY, null)
        assertThrows(IllegalArgumentException::class.java) { ProfileTransportPolicy.validateMetadata(ProfileTransportPolicy.Kind.AUTO, null) }
    }

    @Test
    fun readinessBacksOffAndResetTicketsFollowTheNetwork() {
        val schedule = NetworkReadinessSchedule()
        val ticket = schedule.ticket()!!
        // The first ten lookups publish nothing and retry after 100 ms. After that each one
        // publishes with delays of 1000, 2000 and 4000, capped at 5000, and once invalidated the
        // old ticket gives null.
        repeat(10) { assertEquals(NetworkReadinessDecision(false, 100), schedule.afterLookup(ticket, true)) }
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 5_000L), List(4) { schedule.afterLookup(ticket, true)!!.also { assertTrue(it.publish) }.retryDelayMs })
        schedule.invalidate()
        assertNull(schedule.afterLookup(ticket, false))

        val tickets = NetworkResetTickets()
        val path = NetworkPath(7, "wlan0", 3, listOf("192.0.2.2/24"), listOf("192.0.2.53"), listOf("192.0.2.1"), 1500, 1, false)
        val dropped = tickets.observe(path, true)!!
        // This DNS-only change with resetSameInterface false issues no ticket, yet the earlier
        // ticket no longer succeeds afterwards.
        assertNull(tickets.observe(path.copy(dns = listOf("192.0.2.54")), false))
        assertFalse(tickets.take(dropped, path))
        val pending = tickets.observe(path, true)!!
        // A take with a different path id fails without using up the ticket; the matching path
        // then succeeds once, and a second take fails.
        assertFalse(tickets.take(pending, path.copy(id = 8)))
        assertTrue(tickets.take(pending, path))
        assertFalse(tickets.take(pending, path))
    }

    @Test
    fun snapshotPrivacyScrubsReportsAndRestoresThePlaceholder() {
        val base = File(app.noBackupFilesDir, "core")
        val privacy = CoreSnapshotPrivacy(app.noBackupFilesDir, base, File(base, "work"))
        val report = File(base, "work/crash_reports/2026-12-16T10-00-00").apply { mkdirs() }
        val draft = File(base, "work/oom_draft").apply { mkdirs() }
        File(report, "configuration.json").writeText("{\"profile\":1}")
        File(draft, "configuration.json").writeText("{\"profile\":1}")
        // prepare removes configuration.json from the report directory and from oom_draft but
        // keeps the one under crash_reports/notes.
        File(base, "work/crash_reports/notes").apply { mkdirs() }.resolve("configuration.json").writeText("kept")
        val placeholder = privacy.prepare()
        assertFalse(File(report, "configuration.json").exists() || File(draft, "configuration.json").exists())
        assertTrue(File(base, "work/crash_reports/notes/configuration.json").exists())
        val main = File(base, "configuration.json")
        main.writeText("{\"profile\":1}")
        // Overwriting the main configuration after prepare makes finish throw
        // privacy_placeholder_changed, and the file is left empty.
        assertEquals("privacy_placeholder_changed", assertThrows(IllegalStateException::class.java) { privacy.finish(placeholder) }.message)
        assertEquals(0L, main.length())
    }
}
