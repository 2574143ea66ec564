/*
 * The host setup that the tests and the app's start share: under Robolectric it registers the device
 * keystore stand-in, starts the control API stand-in, and gives the installed app the release signer,
 * as a device that installed the signed app would have it. The shadows are listed in robolectric.properties.
 */
package ru.evrerex.familyvpn.host

import java.io.File
import java.lang.reflect.Method
import java.security.Security
import java.security.cert.CertificateFactory
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.evrerex.familyvpn.VpnState

class HostRunner(test: Class<*>) : RobolectricTestRunner(test) {
    override fun getTestLifecycleClass() = HostLifecycle::class.java
}

class HostLifecycle : DefaultTestLifecycle() {
    override fun beforeTest(method: Method) {
        super.beforeTest(method)
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(DeviceKeyStore())
        ControlApi.start()
        // Each test is a new app process, in which the VPN starts disconnected.
        VpnState.set("disconnected")
        val app = RuntimeEnvironment.getApplication()
        val signer = CertificateFactory.getInstance("X.509").generateCertificate(File("stubs/keys/release.pem").inputStream()).encoded
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            ShadowArchivePackageManager.signingInfo(listOf(signer))
    }
}
