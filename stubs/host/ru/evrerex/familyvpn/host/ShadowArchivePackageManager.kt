/*
 * Stand-in for the package manager's reading of an APK archive, which Robolectric does not do: the
 * package, version code and name and minimum SDK come from the file itself through apk-parser, and the
 * signers from its verified APK signature through apksig (an unverified file has none).
 */
package ru.evrerex.familyvpn.host

import android.app.ApplicationPackageManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import java.io.File
import net.dongliu.apk.parser.ApkFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowArchivePackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = runCatching {
        val file = File(archiveFilePath)
        ApkFile(file).use { apk ->
            val meta = apk.apkMeta
            PackageInfo().apply {
                packageName = meta.packageName
                longVersionCode = meta.versionCode
                versionName = meta.versionName
                applicationInfo = ApplicationInfo().apply { packageName = meta.packageName; minSdkVersion = meta.minSdkVersion.toInt() }
                if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) {
                    val signature = ApkVerifier.Builder(file).build().verify()
                    signingInfo = signingInfo(if (signature.isVerified) signature.signerCertificates.map { it.encoded } else emptyList())
                }
            }
        }
    }.getOrNull()

    companion object {
        fun signingInfo(certificates: List<ByteArray>) =
            SigningInfo().also { shadowOf(it).setSignatures(certificates.map(::Signature).toTypedArray()) }
    }
}
