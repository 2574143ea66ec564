/*
 * Builds the whole screen in code. render clears and refills one vertical layout on start, after
 * each action, and whenever VpnState or app.updates call the refresh callback registered between
 * onStart and onStop. What it shows depends on the current origin's session store: a reset offer
 * for unreadable storage, the sign-in fields, or the signed-in account with VPN, support and
 * sign-out buttons, followed by the update and diagnostics controls. Sign-in and sign-out run on
 * app.worker and post results back with runOnUiThread. Connecting goes through Android's VPN
 * consent, with the origin locked while the dialog is up, and then starts FamilyVpnService with
 * CONNECT. The support screen replaces the content view, and render is skipped until it closes.
 */
package ru.evrerex.familyvpn

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.VpnService
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The launcher screen: origin choice, sign-in, the VPN switch, support, updates and the network report.
 */
class MainActivity : Activity() {
    private val app get() = application as FamilyApplication
    private val ink = Color.rgb(232, 245, 252)
    private val muted = Color.rgb(162, 176, 189)
    private val accent = Color.rgb(155, 199, 226)
    private val surface = Color.rgb(21, 30, 40)
    private val border = Color.rgb(40, 55, 70)
    private lateinit var content: LinearLayout
    private lateinit var main: ScrollView
    private lateinit var notice: TextView
    /**
     * The notice and both fields are created once in onCreate and re-added on every render, so
     * typed text survives redraws.
     */
    private lateinit var username: EditText
    private lateinit var password: EditText
    /**
     * Non-null while the support screen is shown; render returns early then.
     */
    private var support: SupportScreen? = null
    /**
     * One lambda instance is kept in a field so that the same reference goes to observe and later
     * to remove.
     */
    private val refresh: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notice = label("", 15f, ink)
        username = field("Логин", InputType.TYPE_CLASS_TEXT)
        password = field("Пароль", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(20), dp(20), dp(20)) }
        main = ScrollView(this).apply { addView(content) }
        setContentView(main)
    }

    override fun onStart() {
        super.onStart()
        // Observers are registered only while the activity is started, so no redraws happen while
        // it is stopped.
        VpnState.observe(refresh)
        app.updates.observe(refresh)
        render()
    }

    override fun onStop() {
        VpnState.remove(refresh)
        app.updates.remove(refresh)
        super.onStop()
    }

    override fun onPause() {
        // The support draft is saved whenever the activity leaves the foreground.
        support?.saveDraft()
        super.onPause()
    }

    override fun onDestroy() {
        support?.dispose()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes the support screen first instead of leaving the activity.
        if (support != null) closeSupport() else super.onBackPressed()
    }

    /**
     * Converts to pixels and truncates; at density 2.0, dp(20) is 40.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(9).toFloat(); setStroke(dp(1), border)
    }

    private fun label(value: String, size: Float = 14f, color: Int = muted) = TextView(this).apply {
        text = value; textSize = size; setTextColor(color); setLineSpacing(dp(3).toFloat(), 1f)
    }

    private fun field(hint: String, type: Int) = EditText(this).apply {
        this.hint = hint; inputType = type; textSize = 16f; setTextColor(ink); setHintTextColor(muted)
        background = shape(surface); setPadding(dp(14), dp(12), dp(14), dp(12))
    }

    private fun action(value: String, primary: Boolean = false, onClick: () -> Unit) = Button(this).apply {
        text = value; textSize = 16f; isAllCaps = false; minHeight = dp(48)
        setTextColor(if (primary) Color.rgb(12, 16, 22) else accent)
        background = shape(if (primary) accent else surface)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        setOnClickListener { onClick() }
    }

    private fun add(view: View, gap: Int = 12) {
        (view.parent as? LinearLayout)?.removeView(view)
        content.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(gap) })
    }

    private fun render() {
        // Also guards against a call before onCreate has created content.
        if (support != null || !::content.isInitialized) return
        content.removeAllViews()
        add(label("FamilyVPN", 28f, ink))
        for (origin in AccessOrigin.entries) {
            // The selected origin gets a filled dot and the primary style.
            add(action("${if (origin == app.origin) "● " else "○ "}${origin.title}\n${origin.description}", origin == app.origin) {
                notice.text = if (app.selectOrigin(origin)) "" else "Тип доступа нельзя сменить, пока VPN включён или Android спрашивает разрешение."
                render()
            })
        }
        add(notice)
        val session = app.currentSession()
        val account = session.store.read().optJSONObject("account")
        // unavailable is checked before the account because an unreadable store reads as an empty
        // object, so account would be null and the sign-in form would show instead of the reset
        // offer.
        when {
            session.store.unavailable -> {
                add(label("Сохранённые данные входа не удалось прочитать. Их можно сбросить и войти заново.", 15f))
                add(action("Сбросить хранилище") { confirmReset(session.store) })
            }
            account == null -> {
                add(username, 8)
                add(password)
                add(action("Войти", true) { signIn(session) })
            }
            else -> {
                add(label("${account.optString("display_name")} · ${account.optString("username")}", 16f, ink))
                add(label(vpnText(), 15f, ink))
                // Both connecting and connected offer Disconnect; stopping, error and the off
                // state offer Connect.
                val active = VpnState.value in listOf("connecting", "connected")
                add(action(if (active) "Отключить VPN" else "Подключить VPN", true) { if (active) stopVpn() else startVpn() })
                add(action("Поддержка") { openSupport(session) }.apply {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_support, 0, 0, 0)
                })
                add(action("Выйти") { signOut(session) })
            }
        }
        val updates = app.updates
        add(label(updatesText(updates), 15f))
        add(action("Проверить обновления") { updates.check(true) })
        // A download is offered both when an update is available and after an error.
        if (updates.state == "available" || updates.state == "error") add(action("Скачать обновление") { updates.downloadNow() })
        if (updates.state == "ready") add(action("Установить обновление", true) { updates.install(this) })
        add(action("Диагностика сети") {
            AlertDialog.Builder(this).setTitle("Диагностика сети")
                .setMessage(FamilyVpnService.diagnostics.render(DiagnosticProfileCache.lastFetched(app.origin.ordinal)))
                .setPositiveButton("Понятно", null).show()
        })
    }

    private fun vpnText() = when (VpnState.value) {
        "connecting" -> "VPN подключается…"
        "connected" -> "VPN включён"
        "stopping" -> "VPN отключается…"
        "error" -> "VPN не подключён. ${VpnState.error}"
        else -> "VPN выключен"
    }

    private fun updatesText(updates: AppUpdates) = when (updates.state) {
        "checking" -> "Проверяем обновления…"
        "available" -> "Доступна версия ${updates.releaseName}"
        "downloading" -> "Скачиваем версию ${updates.releaseName}: ${updates.progress}%"
        "ready" -> "Версия ${updates.releaseName} готова к установке"
        "current", "error" -> updates.message
        else -> "Версия ${BuildConfig.VERSION_NAME}"
    }

    private fun signIn(session: FamilyApplication.Session) {
        // The login is trimmed but the password is used exactly as typed; either being empty stops
        // here with a message.
        val login = username.text.toString().trim()
        val secret = password.text.toString()
        if (login.isEmpty() || secret.isEmpty()) {
            notice.text = "Введите логин и пароль."
            return
        }
        notice.text = "Входим…"
        app.worker.execute {
            // null means success. An ApiFailure shows its own message and any other exception
            // shows a generic retry text.
            val failure = try { session.api.login(login, secret); null } catch (error: ApiFailure) { error.message } catch (_: Exception) {
                "Не удалось войти. Попробуйте ещё раз."
            }
            runOnUiThread {
                notice.text = failure.orEmpty()
                // The password is cleared only after a successful sign-in.
                if (failure == null) password.setText("")
                render()
            }
        }
    }

    private fun signOut(session: FamilyApplication.Session) {
        app.worker.execute {
            val failure = runCatching { session.api.logout() }.exceptionOrNull()
            runOnUiThread {
                // Only an ApiFailure message is shown; other failures leave the notice blank, and
                // render then reflects whatever the store holds.
                notice.text = (failure as? ApiFailure)?.message.orEmpty()
                render()
            }
        }
    }

    private fun startVpn() {
        // prepare returns null when consent is already granted, so the service starts at once.
        val consent = VpnService.prepare(this) ?: return connect()
        // The origin stays locked while Android asks for consent.
        app.permissionPending(app.origin, true)
        startActivityForResult(consent, 1)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 matches startActivityForResult in startVpn; the origin lock is released
        // before the result is handled, whatever it is.
        if (requestCode != 1) return
        app.permissionPending(app.origin, false)
        if (resultCode == RESULT_OK) connect() else notice.text = "Без разрешения Android VPN не подключится."
    }

    private fun connect() {
        // The origin id travels in the access_origin extra, which the service resolves with
        // AccessOrigin.saved.
        startForegroundService(Intent(this, FamilyVpnService::class.java).setAction(FamilyVpnService.CONNECT)
            .putExtra("access_origin", app.origin.id))
    }

    private fun stopVpn() {
        // A plain startService is enough here, because only CONNECT calls startForeground.
        startService(Intent(this, FamilyVpnService::class.java).setAction(FamilyVpnService.DISCONNECT))
    }

    private fun openSupport(session: FamilyApplication.Session) {
        val screen = try {
            // The lambda lets the screen check that the app's origin still equals this session's.
            // Any exception from the constructor shows a message instead of opening the screen.
            SupportScreen(this, session, app.worker, { app.origin == session.origin }) { closeSupport() }
        } catch (_: Exception) {
            notice.text = "Поддержка откроется после входа."
            return
        }
        support = screen
        // main is kept, so closeSupport can put the original view tree back.
        setContentView(ScrollView(this).apply {
            addView(screen.apply { setPadding(dp(20), dp(20), dp(20), dp(20)) })
        })
    }

    private fun closeSupport() {
        support?.dispose()
        // support must be null before render, or render would return without drawing.
        support = null
        setContentView(main)
        render()
    }

    private fun confirmReset(store: SecureStore) {
        AlertDialog.Builder(this).setTitle("Сбросить хранилище?")
            .setMessage("Вход, профиль VPN и черновики этого типа доступа будут удалены с телефона. Потом нужно будет войти заново.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сбросить") { _, _ ->
                store.resetAfterExplicitConfirmation()
                render()
            }.show()
    }
}
