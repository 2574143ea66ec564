/*
 * Reacts to this app's own package being replaced: it reschedules update work, then restarts the
 * VPN service when the current session was enabled and has a stored profile.
 */
package ru.evrerex.familyvpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UpdateReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val app = context.applicationContext as FamilyApplication
        app.updates.schedule()
        // Reconnect after an update when the VPN was enabled and a profile is stored.
        val session = app.currentSession()
        if (context.getSharedPreferences(session.origin.intentPreferences, Context.MODE_PRIVATE).getBoolean("enabled", false) && session.store.read().has("profile")) {
            // Any exception from starting the foreground service is swallowed, so the receiver
            // still returns normally.
            runCatching {
                context.startForegroundService(Intent(context, FamilyVpnService::class.java)
                    .setAction("ru.evrerex.familyvpn.CONNECT").putExtra("access_origin", session.origin.id))
            }
        }
    }
}
