/*
 * Drives MainActivity under Robolectric with HostRunner; the activity is built lazily on first
 * use. Views are found by walking the window's view tree, and text() joins the text of every shown
 * TextView, buttons included. click presses the first shown button containing a label and then
 * settles, draining the worker and the main looper three times in turn, because a worker task can
 * post to the UI, which can queue more worker work. The tests cover origin switching under a
 * lease, sign-in, the consent and service flow, support requests, the diagnostics dialog and
 * resetting unreadable storage.
 */
package ru.evrerex.familyvpn

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import ru.evrerex.familyvpn.host.ControlApi
import ru.evrerex.familyvpn.host.HostRunner

@RunWith(HostRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as FamilyApplication
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun text() = views().filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text }

    private fun settle() {
        repeat(3) {
            app.worker.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun click(label: String) {
        views().filterIsInstance<Button>().first { it.isShown && it.text.contains(label) }.performClick()
        settle()
    }

    /**
     * Fields are found by their hint, so the test does not depend on view order.
     */
    private fun type(hint: String, value: String) = views().filterIsInstance<EditText>().first { it.hint.contains(hint) }.setText(value)

    @Test
    fun chooseOriginAndRefuseWhileLeased() {
        click("Магазин Velora")
        assertEquals(AccessOrigin.SHOP_RF, app.origin)
        assertTrue(text().contains("● Магазин Velora"))
        // A held lease makes the next origin switch fail, so the origin stays put and the lock
        // message shows.
        app.acquireConnection(AccessOrigin.SHOP_RF)
        click("Личный доступ")
        assertEquals(AccessOrigin.SHOP_RF, app.origin)
        assertTrue(text().contains("Тип доступа нельзя сменить"))
    }

    @Test
    fun signIn() {
        type("Логин", "anna")
        click("Войти")
        // Only the login was typed, so sign-in stops before any request.
        assertTrue(text().contains("Введите логин и пароль."))
        type("Пароль", "anna-secret")
        click("Войти")
        assertTrue(text().contains("Анна · anna"))
        click("Выйти")
        assertTrue(text().contains("Войти"))
    }

    @Test
    fun connectAndDisconnectThroughTheButton() {
        app.api.login("anna", "anna-secret")
        click("Подключить VPN")
        // The consent dialog is pending, so the origin is already locked.
        assertFalse(app.canSwitchOrigin())
        // Android asks, and the user agrees.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val service = Robolectric.buildService(FamilyVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        settle()
        assertTrue(text().contains("VPN включён"))
        click("Отключить VPN")
        // The DISCONNECT intent goes to the same service instance, with start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        settle()
        assertTrue(text().contains("VPN выключен"))
        // The lease was released, so origins can be switched again.
        assertTrue(app.canSwitchOrigin())
    }

    @Test
    fun askSupport() {
        app.api.login("boris", "boris-secret")
        click("Поддержка")
        type("Например", "Не подключается через мобильный интернет")
        click("Отправить вопрос")
        assertTrue(text().contains("Вопрос отправлен."))
        assertTrue(text().contains("Новое · "))
        // The request is looked up on the host ControlApi by the signed-in account's id and should
        // hold the exact text.
        val ticket = ControlApi.origin(AccessOrigin.SOFIA).tickets.getValue(app.store.read().getJSONObject("account").getString("id")).first()
        assertEquals("Не подключается через мобильный интернет", ticket.getString("message"))
        // The ticket is closed on the host side, and refreshing should show the new status.
        ControlApi.mark(AccessOrigin.SOFIA, ticket.getString("id"), closed = true)
        click("Обновить обращения")
        assertTrue(text().contains("Закрыто · "))
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(text().contains("Подключить VPN"))
    }

    @Test
    fun showDiagnostics() {
        app.api.login("boris", "boris-secret")
        app.api.fetchProfile()
        click("Диагностика сети")
        val report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // A profile fetched before opening the dialog makes the report name its kind.
        assertTrue(report.contains("last_successful_fetch_kind=LEGACY"))
        assertTrue(report.contains("count_CORE_STARTED="))
    }

    @Test
    fun resetUnreadableStorageAfterConfirming() {
        // 64 bytes of 7 make the store unreadable. The first click only opens the dialog, so the
        // file stays until the positive button is pressed.
        File(app.noBackupFilesDir, AccessOrigin.SOFIA.accountFile).writeBytes(ByteArray(64) { 7 })
        click("Сбросить хранилище")
        assertTrue(File(app.noBackupFilesDir, AccessOrigin.SOFIA.accountFile).exists())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(File(app.noBackupFilesDir, AccessOrigin.SOFIA.accountFile).exists())
        assertTrue(text().contains("Войти"))
    }
}
