/*
 * Stand-in for the device's "AndroidKeyStore", which Robolectric lacks: a JCA provider under that name
 * with the KeyStore and the AES KeyGenerator (KeyGenParameterSpec) that SecureStore calls. Keys live in
 * this process's memory instead of secure hardware.
 */
package ru.evrerex.familyvpn.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Registers a JCA provider named AndroidKeyStore whose KeyStore serves AES keys from an in-memory
 * map that its KeyGenerator fills under each spec's alias.
 */
class DeviceKeyStore : Provider("AndroidKeyStore", "1.0", "Device keystore stand-in") {
    private val secrets = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Entries::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = Entries()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = Generator()
        })
    }

    inner class Entries : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineContainsAlias(alias: String) = secrets.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { secrets.remove(alias) }
        override fun engineAliases() = Collections.enumeration(secrets.keys.toList())
        override fun engineSize() = secrets.size
        override fun engineIsKeyEntry(alias: String) = secrets.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing a key throws here, unlike AndroidKeyStore, which accepts setKeyEntry.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    }

    inner class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            require(spec!!.blockModes.toList() == listOf("GCM") && spec!!.isRandomizedEncryptionRequired)
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val alias = checkNotNull(spec).keystoreAlias
            // Always 256 bits whatever the spec's key size, and the key bytes stay readable,
            // unlike AndroidKeyStore, whose getEncoded gives null here.
            return KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey().also { secrets[alias] = it }
        }
    }
}
