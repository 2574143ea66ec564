/*
 * Serves one file, cacheDir/updates/update.apk, through openFile. The path must be exactly
 * /update.apk and the mode exactly "r"; anything else throws FileNotFoundException. getType names
 * the APK type only for that path, query returns null, and insert, update and delete throw
 * UnsupportedOperationException.
 */
package ru.evrerex.familyvpn

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves the downloaded update, read-only, at content://ru.evrerex.familyvpn.updates/update.apk to the
 * installer that AppUpdates.install grants it to.
 */
class UpdateProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A mode such as "rw" or "w" is refused, so callers can only read the file.
        if (uri.path != "/update.apk" || mode != "r") throw FileNotFoundException(uri.toString())
        val file = File(context!!.cacheDir, "updates/update.apk")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = if (uri.path == "/update.apk") "application/vnd.android.package-archive" else null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = throw UnsupportedOperationException()
}
