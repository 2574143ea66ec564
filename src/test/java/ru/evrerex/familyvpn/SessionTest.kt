package ru.evrerex.familyvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        assertEquals(5, profile.getJSONArray("outbounds").length())
        session.api.logout()
        assertFalse(session.store.read().has("account"))
    }
}
