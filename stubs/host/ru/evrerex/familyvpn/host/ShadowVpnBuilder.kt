/*
 * Stand-in for the parts of VpnService.Builder that Robolectric lacks: addresses and routes given as text
 * (Robolectric cannot parse them) go to the real InetAddress forms, and establish hands out a real
 * descriptor once the app is prepared (VpnService.prepare gives null), and null when it is not.
 */
package ru.evrerex.familyvpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val app = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(app) != null) return null
        return ParcelFileDescriptor.open(File(app.cacheDir, "tun"), ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
    }
}
