/*
 * Keeps the app up to date by fetching a release description from updateApi, downloading the APK
 * into the cache and handing it to the system installer through a content URI. Before it is
 * trusted or installed, the APK is checked for size, SHA-256, package name, version, signer set
 * and minimum SDK. Network and file work run on one worker thread, and the running flag stops
 * check and downloadNow from overlapping. Progress is exposed through volatile fields, and
 * listeners are notified on the main thread. A verified update.apk with its release.json is reused
 * by check before any network call.
 */
package ru.evrerex.familyvpn

import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class AppUpdates(private val app: FamilyApplication) {
    /**
     * Fixed id so schedule can see an existing pending job instead of registering a second one.
     */
    companion object { const val JOB_ID = 614401 }

    /**
     * One thread serializes checks, downloads and install validation, so the files under directory
     * are handled by a single thread at a time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set by check and downloadNow and cleared in their finally blocks; install does not consult
     * it.
     */
    private val running = AtomicBoolean(false)
    /**
     * Set by stopBackground and cleared at the start of each check; only non-expedited downloads
     * read it.
     */
    private val cancelBackground = AtomicBoolean(false)
    /**
     * Copy-on-write lets listeners be added or removed while the main thread is iterating over
     * them.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Calls mkdirs on every access, so the folder is recreated if the cache was cleared between
     * calls.
     */
    private val directory: File get() = File(app.cacheDir, "updates").also(File::mkdirs)
    private val apk: File get() = File(directory, "update.apk")
    private val metadata: File get() = File(directory, "release.json")

    /**
     * Holds one of idle, checking, current, available, downloading, ready or error.
     */
    @Volatile var state = "idle"; private set
    @Volatile var message = ""; private set
    @Volatile var releaseName = ""; private set
    @Volatile var progress = 0; private set
    /**
     * Release JSON used by downloadNow and install; it stays null until a check finds a newer or
     * cached release.
     */
    @Volatile private var latest: JSONObject? = null

    fun observe(listener: () -> Unit) { listeners += listener }
    fun remove(listener: () -> Unit) { listeners -= listener }
    /**
     * The fields are written before the post, so listeners, which take no arguments, read the new
     * values.
     */
    private fun publish(newState: String, newMessage: String = "") {
        state = newState
        message = newMessage
        main.post { listeners.forEach { it() } }
    }

    fun schedule() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Returning early keeps repeated calls from resetting the six-hour period.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        val request = JobInfo.Builder(JOB_ID, ComponentName(app, ReleaseUpdateJob::class.java))
            .setPeriodic(6 * 60 * 60 * 1000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .setPersisted(true)
            .build()
        scheduler.schedule(request)
    }

    fun check(manual: Boolean = false, completion: (() -> Unit)? = null) {
        // If work is already running, the caller's completion fires at once and nothing else
        // happens.
        if (!running.compareAndSet(false, true)) { completion?.invoke(); return }
        // Clears a previous stopBackground so this check may download again.
        cancelBackground.set(false)
        worker.execute {
            try {
                // A cached pair is reused only if validPackage passes; otherwise both files are
                // deleted so a stale pair is not retried.
                if (metadata.exists() && apk.exists()) {
                    val cached = runCatching { JSONObject(metadata.readText()) }.getOrNull()
                    if (cached != null && validPackage(apk, cached)) {
                        latest = cached
                        releaseName = cached.getString("version_name"); publish("ready"); return@execute
                    }
                    apk.delete(); metadata.delete()
                }
                publish("checking")
                val release = app.updateApi.latestAndroidRelease()
                // Each require throws on bad input, and the catch turns that into the error state:
                // size must be 1 to 200,000,000 bytes, and sha256 exactly 64 hex digits.
                require(release.getLong("size_bytes") in 1..200_000_000L)
                require(release.getString("sha256").matches(Regex("[a-fA-F0-9]{64}")))
                require(release.getInt("minimum_sdk") <= Build.VERSION.SDK_INT)
                app.updateApi.openPublicDownload(release.getString("download_url")).disconnect()
                // For example, version_code 41 against an installed 41 ends as current.
                if (release.getLong("version_code") <= BuildConfig.VERSION_CODE) { publish("current", "Установлена последняя версия"); return@execute }
                latest = release; releaseName = release.getString("version_name"); publish("available")
                // Automatic download needs an unmetered network and enough battery; a manual check
                // always downloads and passes expedited as true.
                if (manual || (!app.getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered && batterySufficient()))
                    download(release, manual)
            } catch (_: Exception) {
                publish("error", "Обновление пока недоступно. Можно проверить позже.")
            } finally {
                // running is cleared before completion, so the callback may start another check.
                running.set(false); completion?.invoke()
            }
        }
    }

    fun downloadNow() {
        // Without a known release this falls back to a manual check, which downloads if a newer
        // version exists.
        val release = latest ?: return check(true)
        if (!running.compareAndSet(false, true)) return
        worker.execute {
            try { download(release, true) } catch (_: Exception) {
                publish("error", "Не удалось скачать обновление. Попробуйте ещё раз.")
            } finally { running.set(false) }
        }
    }

    private fun batterySufficient(): Boolean {
        // Passing a null receiver only reads the sticky battery broadcast; if there is none, the
        // battery counts as insufficient.
        val status = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Charging always passes; otherwise level 30 on scale 200 gives 15 percent and fails.
        // coerceAtLeast avoids division by zero.
        return status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ||
            level * 100 / scale.coerceAtLeast(1) >= 25
    }

    fun stopBackground() { cancelBackground.set(true) }

    private fun download(release: JSONObject, expedited: Boolean) {
        val expectedSize = release.getLong("size_bytes")
        // For example, a 50,000,000-byte APK needs more than 167,108,864 usable bytes.
        require(directory.usableSpace > expectedSize * 2 + 64L * 1024 * 1024)
        // Bytes go to download.pending and are renamed to update.apk only after every check, so
        // apk never holds a partial download.
        val download = File(directory, "download.pending")
        val verifier = MessageDigest.getInstance("SHA-256")
        val connection = app.updateApi.openPublicDownload(release.getString("download_url"))
        try {
            publish("downloading"); progress = 0
            require(connection.responseCode == HttpURLConnection.HTTP_OK)
            val declared = connection.contentLengthLong
            // -1 means the server sent no length, which is accepted; the final total is checked
            // instead.
            require(declared == -1L || declared == expectedSize)
            connection.inputStream.use { input -> FileOutputStream(download).use { output ->
                val buffer = ByteArray(128 * 1024); var total = 0L; var lastPublished = 0L
                while (true) {
                    // Rechecked for every buffer, so a background download throws once
                    // stopBackground is called or the network becomes metered.
                    val allowed = expedited || (!cancelBackground.get() &&
                        !app.getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered)
                    require(allowed); val read = input.read(buffer); if (read < 0) break; total += read
                    // The size check comes before hashing and writing, so an oversized response
                    // stops before its excess is stored.
                    require(total <= expectedSize); verifier.update(buffer, 0, read); output.write(buffer, 0, read)
                    val now = SystemClock.elapsedRealtime()
                    // Progress is published at most every 750 ms; 25,000,000 of 50,000,000 bytes
                    // gives 50.
                    if (now - lastPublished > 750L) {
                        progress = (total * 100 / expectedSize).toInt()
                        publish("downloading"); lastPublished = now
                    }
                }
                // Flushes to disk before the rename, so update.apk never names unsynced data.
                output.fd.sync()
                require(total == expectedSize)
            } }
            val digest = verifier.digest().joinToString("") { "%02x".format(it) }
            require(digest.equals(release.getString("sha256"), ignoreCase = true))
            require(validPackage(download, release))
            // Qualified because the member check(manual, completion) would otherwise capture a
            // Boolean argument as manual.
            kotlin.check(download.renameTo(apk))
            // The metadata is written to a temporary file and renamed after the APK, so
            // release.json is absent or complete and never precedes its APK.
            val temporaryMetadata = File(directory, "release.pending")
            temporaryMetadata.outputStream().use { output ->
                output.write(release.toString().toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            kotlin.check(temporaryMetadata.renameTo(metadata)); progress = 100; publish("ready")
        } finally {
            connection.disconnect()
            // Removes the partial file on any failure; after a successful rename it no longer
            // exists.
            if (download.exists()) download.delete()
        }
    }

    /**
     * Returns SHA-256 hex strings of the signing certificates, taken from signingInfo on P and
     * later; null yields an empty set.
     */
    private fun signers(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.signingInfo?.apkContentsSigners else info.signatures
        return signatures.orEmpty().map {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) }
        }.toSet()
    }

    /**
     * With installed set, this reads this app's own package and ignores archive; otherwise it
     * parses the archive, and a null path throws.
     */
    private fun packageInfo(archive: String?, installed: Boolean = false) = app.packageManager.run {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        if (installed) getPackageInfo(app.packageName, flags)
        else getPackageArchiveInfo(checkNotNull(archive), flags)
    }
    /**
     * Any thrown check inside yields false rather than an exception.
     */
    private fun validPackage(file: File, release: JSONObject): Boolean = runCatching {
        require(file.length() == release.getLong("size_bytes"))
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(128 * 1024); var read: Int
            while (input.read(buffer).also { read = it } >= 0) digest.update(buffer, 0, read) }
        require(
            digest.digest().joinToString("") { "%02x".format(it) }
                .equals(release.getString("sha256"), ignoreCase = true)
        )
        val current = packageInfo(null, true)!!
        val pending = checkNotNull(packageInfo(file.path)) { "invalid_apk" }
        val pendingCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pending.longVersionCode
        else @Suppress("DEPRECATION") pending.versionCode.toLong()
        // The APK must be this package, match the release's version code and name, and be newer
        // than the running build.
        require(pending.packageName == app.packageName &&
            pendingCode == release.getLong("version_code") &&
            pendingCode > BuildConfig.VERSION_CODE &&
            pending.versionName == release.getString("version_name"))
        // Comparing sets ignores certificate order; an unsigned APK fails even against an empty
        // installed set.
        require(signers(pending).isNotEmpty() && signers(pending) == signers(current))
        require(pending.applicationInfo!!.minSdkVersion <= Build.VERSION.SDK_INT)
        true
    }.getOrDefault(false)

    fun install(activity: Activity) {
        val release = latest ?: return
        worker.execute {
            // Revalidated right before installing, because the cached file may have changed since
            // the download.
            if (!validPackage(apk, release)) {
                publish("error", "Проверка обновления не прошла. Скачайте его заново.")
                return@execute
            }
            main.post {
                // Quietly does nothing if the activity is gone or unfocused.
                if (activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus()) return@post
                try {
                    // Without install permission, a dialog offers this app's unknown-sources
                    // settings, and the user must press install again.
                    if (!activity.packageManager.canRequestPackageInstalls()) {
                        AlertDialog.Builder(activity).setTitle("Разрешить установку обновления?")
                            .setMessage("Android откроет разрешение только для этого приложения. После разрешения нажмите «Установить» ещё раз.")
                            .setNegativeButton("Позже", null).setPositiveButton("Открыть настройки") { _, _ ->
                                runCatching { activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))) }
                                    .onFailure { publish("error", "Настройки установки недоступны. Обновление сохранено; попробуйте позже.") }
                            }.show()
                        return@post
                    }
                    // The installer reads the APK through this URI using the granted read
                    // permission.
                    val uri = Uri.parse("content://${app.packageName}.updates/update.apk")
                    activity.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                } catch (_: Exception) {
                    publish("error", "Android не открыл установку. Повторите действие, когда приложение открыто.")
                }
            }
        }
    }
}
