/*
 * Tests the app's update flow under Robolectric: a manual check from the main screen that
 * downloads a release and hands it to the installer through a content URI, the periodic update
 * job, the package-replaced broadcast, and the cases where a download must end in error or
 * "current". The check runs off the main thread and posts back, so the helpers poll
 * app.updates.state while idling the main looper. ControlApi.release and
 * ControlApi.corruptDownload are process-wide settings, so restore puts them back after each test.
 */
package ru.evrerex.familyvpn

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.evrerex.familyvpn.host.ControlApi
import ru.evrerex.familyvpn.host.HostRunner
import ru.evrerex.familyvpn.host.ShadowArchivePackageManager

@RunWith(HostRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication() as FamilyApplication
    /**
     * Where a ready update is kept; the content URI asserted in manualCheckDownloadsAndInstalls
     * serves this file.
     */
    private val apk get() = File(app.cacheDir, "updates/update.apk")

    @After
    fun restore() {
        // Without this reset, a test that changes the offered release or corrupts the download
        // would leak that setting into later tests.
        ControlApi.release = File("target/release.apk")
        ControlApi.corruptDownload = false
    }

    /**
     * Polls for up to 10 seconds, idling the main looper on each pass so results posted there are
     * applied; on timeout it fails with the state it is stuck in. The final idle runs anything
     * posted together with the last state change.
     */
    private fun await(vararg states: String) {
        val end = System.currentTimeMillis() + 10_000
        while (app.updates.state !in states) {
            check(System.currentTimeMillis() < end) { "still ${app.updates.state}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Blocks for up to 10 seconds on the completion callback of one check, then returns the state
     * that check left behind.
     */
    private fun check(): String {
        val done = CountDownLatch(1)
        app.updates.check(true) { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return app.updates.state
    }

    private fun View.click(label: String) {
        // Flattens the view tree, root first; first throws NoSuchElementException when no Button
        // carries exactly this label.
        fun all(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
        all(this).filterIsInstance<Button>().first { it.text == label }.performClick()
    }

    @Test
    fun manualCheckDownloadsAndInstalls() {
        // Shown and focused, as the screen is when the user taps.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        // Taps the check-for-updates button, which should take the state to ready for the release
        // that ControlApi offers.
        activity.window.decorView.click("Проверить обновления")
        await("ready", "error")
        assertEquals("ready", app.updates.state)
        assertEquals("1.2.3", app.updates.releaseName)
        // Package installs are permitted before the install tap.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.window.decorView.click("Установить обновление")
        var install: Intent? = null
        val end = System.currentTimeMillis() + 10_000
        // The install intent can appear only after more work, so each pass idles the looper and
        // checks again for up to 10 seconds.
        while (install == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            install = shadowOf(activity).nextStartedActivity
        }
        // If no activity was started in time, this throws.
        install!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://ru.evrerex.familyvpn.updates/update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reads the file back through the app's content resolver, so the provider is checked to
        // serve exactly the released bytes.
        val served = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File("target/release.apk").readBytes(), served)
    }

    @Test
    fun periodicJobFinishes() {
        // The update job must already be scheduled by app start, before any test step.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(AppUpdates.JOB_ID))
        val job = Robolectric.buildService(ReleaseUpdateJob::class.java).create().get()
        // The parameters come from an empty parcel. A true result means the work goes on after
        // returning, so the loop waits up to 10 seconds for the service to report the job
        // finished.
        assertTrue(job.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain())))
        val end = System.currentTimeMillis() + 10_000
        while (!shadowOf(job).isJobFinished) { kotlin.check(System.currentTimeMillis() < end); Thread.sleep(20) }
        // A finished job asks for no reschedule.
        assertFalse(shadowOf(job).isRescheduleNeeded)
    }

    @Test
    fun packageReplacedReconnectsOnlyWhenEnabled() {
        // With a logged-in account and its profile fetched but the enabled flag unset, the first
        // broadcast must start no service.
        app.api.login("anna", "anna-secret")
        app.api.fetchProfile()
        val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName)
        app.sendBroadcast(replaced)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        app.getSharedPreferences(AccessOrigin.SOFIA.intentPreferences, Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
        app.getSystemService(JobScheduler::class.java).cancelAll()
        app.sendBroadcast(replaced)
        shadowOf(Looper.getMainLooper()).idle()
        val connect = shadowOf(app).nextStartedService
        assertEquals(FamilyVpnService.CONNECT, connect.action)
        assertEquals(AccessOrigin.SOFIA.id, connect.getStringExtra("access_origin"))
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(AppUpdates.JOB_ID))
    }

    @Test
    fun onlyAVerifiedNewerReleaseIsReady() {
        // A download with one changed byte must end in error and leave no update file.
        ControlApi.corruptDownload = true
        assertEquals("error", check())
        assertFalse(apk.exists())
        ControlApi.corruptDownload = false

        // A verified download that cannot be put in place as update.apk is an error, not a ready update.
        File(apk, "taken").mkdirs()
        assertEquals("error", check())
        // The blocking directory is left as it was, then removed before the next case.
        assertTrue(apk.isDirectory)
        apk.deleteRecursively()

        // Gives the installed app a signer made of sixteen 1-bytes, so the downloaded release's
        // signer no longer matches it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            ShadowArchivePackageManager.signingInfo(listOf(ByteArray(16) { 1 }))
        assertEquals("error", check())
        assertFalse(apk.exists())

        // With the offered release pointed at this package file, the check reports current along
        // with the latest-version message.
        ControlApi.release = File("target/resources.ap_")
        assertEquals("current", check())
        assertEquals("Установлена последняя версия", app.updates.message)
    }
}
