/*
 * Exercises FamilyApplication sessions against the host fake. Sign-in writes the account into the
 * origin's store, fetchProfile caches the profile and the profile kind, and logout clears both
 * while keeping the device id. Other tests cover separate stores per origin, refusal messages and
 * codes, token refresh near expiry, clearing on a denial, and idempotent, paged support requests.
 */
package ru.evrerex.familyvpn

import android.content.Context
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ru.evrerex.familyvpn.host.HostRunner

@RunWith(HostRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication() as FamilyApplication

    @Test
    fun signInFetchAndSignOut() {
        val session = app.currentSession()
        session.api.login("anna", "anna-secret")
        assertEquals("anna", session.store.read().getJSONObject("account").getString("username"))
        val profile = session.api.fetchProfile()
        // This account's profile has five outbounds and is recorded as AUTO; the SHOP_RF account
        // below gets two outbounds and LEGACY.
        assertEquals(5, profile.getJSONArray("outbounds").length())
        assertEquals(profile.toString(), session.store.read().getJSONObject("profile").toString())
        assertEquals(DiagnosticProfileKind.AUTO, DiagnosticProfileCache.lastFetched(AccessOrigin.SOFIA.ordinal))
        val device = session.store.deviceId()
        session.api.logout()
        assertFalse(session.store.read().has("account"))
        assertFalse(session.store.read().has("profile"))
        assertEquals(device, session.store.deviceId())
    }

    @Test
    fun shopOriginKeepsItsOwnLegacySession() {
        assertTrue(app.selectOrigin(AccessOrigin.SHOP_RF))
        app.api.login("vera", "vera-secret")
        assertEquals(2, app.api.fetchProfile().getJSONArray("outbounds").length())
        assertEquals(DiagnosticProfileKind.LEGACY, DiagnosticProfileCache.lastFetched(AccessOrigin.SHOP_RF.ordinal))
        // Signing in under SHOP_RF leaves the SOFIA store without an account.
        assertFalse(app.sessionFor(AccessOrigin.SOFIA).store.read().has("account"))
    }

    @Test
    fun signInRefusalsShowTheirMessages() {
        val wrong = assertThrows(ApiFailure::class.java) { app.api.login("anna", "nope") }
        // A wrong password gives a readable message and a non-user role gives the role_not_user
        // code; neither attempt stores an access token.
        assertEquals("Логин или пароль не подошли. Проверьте их и попробуйте снова.", wrong.message)
        val admin = assertThrows(ApiFailure::class.java) { app.api.login("admin", "admin-secret") }
        assertEquals("role_not_user", admin.code)
        assertFalse(app.store.read().has("access_token"))
    }

    @Test
    fun anExpiringTokenIsRefreshed() {
        app.api.login("boris", "boris-secret")
        val before = app.store.read()
        // An expiry only 20 s away makes fetchProfile refresh first, so the refresh token changes
        // and the new expiry lies more than 800 s ahead.
        app.store.update { it.put("expires_at", System.currentTimeMillis() + 20_000) }
        app.api.fetchProfile()
        val after = app.store.read()
        assertNotEquals(before.getString("refresh_token"), after.getString("refresh_token"))
        assertTrue(after.getLong("expires_at") > System.currentTimeMillis() + 800_000)
    }

    @Test
    fun aDenialClearsTheStoredProfile() {
        app.api.login("pavel", "pavel-secret")
        app.store.update { it.put("profile", JSONObject()).put("revision", "r1").put("vpn_enabled", true) }
        val intent = app.getSharedPreferences(AccessOrigin.SOFIA.intentPreferences, Context.MODE_PRIVATE)
        intent.edit().putBoolean("enabled", true).commit()
        // A subscription_expired refusal clears the cached profile, the revision, vpn_enabled and
        // the saved enabled preference, but keeps the account.
        assertEquals("subscription_expired", assertThrows(ApiFailure::class.java) { app.api.fetchProfile() }.code)
        val state = app.store.read()
        assertFalse(state.has("profile") || state.has("revision") || state.getBoolean("vpn_enabled"))
        assertFalse(intent.getBoolean("enabled", true))
        assertTrue(state.has("account"))
    }

    @Test
    fun supportRequestsAreIdempotentAndPaged() {
        assertTrue(app.selectOrigin(AccessOrigin.SHOP_RF))
        app.api.login("vera", "vera-secret")
        val user = app.store.read().getJSONObject("account").getString("id")
        fun ask(text: String) = SupportRequest(AccessOrigin.SHOP_RF.id, user, UUID.randomUUID().toString(), text)
        val request = ask("Вопрос 0")
        // Resending the same request returns the same ticket id, while reusing its request id with
        // other text fails with idempotency_conflict.
        assertEquals(app.api.sendSupport(request).getString("id"), app.api.sendSupport(request).getString("id"))
        assertEquals("idempotency_conflict", assertThrows(ApiFailure::class.java) { app.api.sendSupport(request.copy(message = "Другое")) }.code)
        repeat(50) { app.api.sendSupport(ask("Вопрос ${it + 1}")) }
        val first = app.api.supportTickets(user)
        // 51 tickets in all: the first page holds 50, the next page starts with the earliest one,
        // and its null next_cursor ends the paging.
        assertEquals(50, first.getJSONArray("items").length())
        val rest = app.api.supportTickets(user, first.getString("next_cursor"))
        assertEquals("Вопрос 0", rest.getJSONArray("items").getJSONObject(0).getString("message"))
        assertTrue(rest.isNull("next_cursor"))
    }
}
