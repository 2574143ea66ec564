/*
 * Recognises the two subscription denial codes and, on one, drops the cached profile and revision
 * from the shared state and turns the VPN flag off.
 */
package ru.evrerex.familyvpn

object CachedProfileAccess {
    fun denied(code: String): Boolean =
        code == "subscription_expired" ||
            code == "subscription_required"

    fun invalidate(code: String, state: MutableMap<String, Any>): Boolean {
        if (!denied(code)) return false
        state.remove("profile")
        state.remove("revision")
        state["vpn_enabled"] = false
        return true
    }
}
