/*
 * Keeps one JSON object per access origin in a no-backup file, encrypted with AES-GCM under an
 * Android Keystore key. read decrypts it, write encrypts it and replaces the file by rename, and
 * update chains the two under the instance lock. A failed read sets unavailable, and while it is
 * set write and update refuse to run, so ciphertext that cannot be read is kept rather than
 * overwritten.
 */
package ru.evrerex.familyvpn

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class SecureStore(
    private val context: Context,
    val origin: AccessOrigin = AccessOrigin.SOFIA,
) {
    private val file = File(context.noBackupFilesDir, origin.accountFile)
    private val alias = origin.keyAlias
    /**
     * Set by a failed read; cleared by a read that succeeds or finds no file, and by
     * resetAfterExplicitConfirmation.
     */
    @Volatile var unavailable = false
        private set

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        if (keyStore.containsAlias(alias)) {
            return (keyStore.getKey(alias, null) as? SecretKey)
                ?: error("secure_key_temporarily_unavailable")
        }
        // With ciphertext on disk but no key, a new key could never decrypt it, so generation is
        // refused and read marks the store unavailable.
        if (file.exists()) error("existing_ciphertext_requires_existing_key")
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    @Synchronized
    fun read(): JSONObject {
        if (!file.exists()) {
            unavailable = false
            return JSONObject()
        }
        return try {
            // Layout: version byte 1, 12-byte GCM IV, then ciphertext with tag.
            val bytes = file.readBytes()
            // The minimum is 1 version byte + 12 IV bytes + 16 tag bytes (128-bit tag) = 29, so at
            // least one byte of encrypted JSON must follow.
            require(bytes.size > 29 && bytes[0] == 1.toByte())
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
            cipher.updateAAD(origin.aad(context.packageName))
            JSONObject(String(cipher.doFinal(bytes.copyOfRange(13, bytes.size)), Charsets.UTF_8)).also { unavailable = false }
        } catch (e: Exception) {
            unavailable = true
            JSONObject()
        }
    }

    @Synchronized
    fun write(value: JSONObject) {
        if (unavailable) error("secure_storage_unavailable_preserved")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(origin.aad(context.packageName))
        // read takes bytes 1 to 12 as the IV, so this layout relies on the provider giving a
        // 12-byte IV.
        val bytes = byteArrayOf(1) + cipher.iv + cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))
        // Written to a pending file first, then renamed over the store.
        val pending = File(file.parentFile, origin.pendingFile)
        FileOutputStream(pending).use {
            it.write(bytes)
            it.fd.sync()
        }
        check(pending.renameTo(file)) { "secure_storage_write_failed" }
    }

    @Synchronized
    fun update(change: (JSONObject) -> Unit): JSONObject {
        // Locks are reentrant, so read and write run inside this call and the read-modify-write
        // cannot interleave with other calls on this instance.
        val value = read()
        if (unavailable) error("secure_storage_unavailable_preserved")
        change(value)
        write(value)
        return value
    }

    @Synchronized
    fun resetAfterExplicitConfirmation() {
        context.getSharedPreferences(origin.intentPreferences, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", false)
            .commit()
        // The file is removed before the key entry; with the key gone but the file left, key()
        // would refuse to generate a new key.
        if (file.exists()) check(file.delete())
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        keyStore.deleteEntry(alias)
        unavailable = false
    }

    @Synchronized
    fun clearSession(): JSONObject {
        context.getSharedPreferences(origin.intentPreferences, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", false)
            .commit()
        return update { state ->
            state.put("vpn_enabled", false)
            for (key in listOf(
                "access_token",
                "refresh_token",
                "expires_at",
                "account",
                "profile",
                "revision",
            )) state.remove(key)
        }
    }

    @Synchronized
    fun invalidateProfile(code: String): Boolean {
        if (!CachedProfileAccess.denied(code)) return false
        context.getSharedPreferences(origin.intentPreferences, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", false)
            .commit()
        update { state ->
            val next = buildMap { for (key in state.keys()) put(key, state.get(key)) }.toMutableMap()
            CachedProfileAccess.invalidate(code, next)
            for (key in state.keys().asSequence().toList()) if (key !in next) state.remove(key)
            for ((key, value) in next) state.put(key, value)
        }
        return true
    }

    /**
     * A UUID is generated and persisted on first use, and later calls return the stored value;
     * like update, it throws while the store is unavailable.
     */
    @Throws(JSONException::class)
    fun deviceId(): String = update { state ->
        if (!state.has("device_id")) state.put("device_id", UUID.randomUUID().toString())
    }.getString("device_id")
}
