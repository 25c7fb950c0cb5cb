/*
 * Test-time stand-in for the Android Keystore ("AndroidKeyStore" JCA provider), which exists only
 * on a device and can't be had under Robolectric here. It offers a key store and an AES key
 * generator that accepts KeyGenParameterSpec, so AiCredentialStore can run. Keys are real AES keys
 * made by the JDK and kept in memory for the life of the process (never written anywhere); the
 * AES/GCM work itself is done by the JDK's own Cipher. Call AndroidKeyStoreStub.install() before
 * the app starts (the start and the tests do).
 */
package io.torvoza.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStub private constructor() : Provider(NAME, "1.0", "Test stand-in for AndroidKeyStore") {
    private val storedKeys = ConcurrentHashMap<String, Entry>()

    private class Entry(val key: SecretKey, val created: Date)

    init {
        putService(object : Service(this, "KeyStore", NAME, StubKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StubKeyStore()
        })
        putService(object : Service(this, "KeyGenerator", "AES", StubAesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StubAesKeyGenerator()
        })
    }

    /** Key store view of [storedKeys]: secret-key entries only, as the app uses it. */
    private inner class StubKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = storedKeys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = storedKeys[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("Only secret keys are supported")
            storedKeys[alias] = Entry(key, Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?): Unit =
            throw KeyStoreException("Importing encoded keys is not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate): Unit =
            throw KeyStoreException("Certificates are not supported")
        override fun engineDeleteEntry(alias: String) {
            storedKeys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(storedKeys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = storedKeys.containsKey(alias)
        override fun engineSize(): Int = storedKeys.size
        override fun engineIsKeyEntry(alias: String): Boolean = storedKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?): Unit =
            throw UnsupportedOperationException("AndroidKeyStore can't be stored")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("AndroidKeyStore loads with null")
        }
    }

    /** Makes a JDK AES key of the spec's size (128 bits by default) and stores it under its alias. */
    private inner class StubAesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?): Unit =
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?): Unit =
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException("Expected KeyGenParameterSpec, got $params")
            }
            spec = params
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialized" }
            val generator = KeyGenerator.getInstance("AES")
            val size = if (spec.keySize > 0) spec.keySize else 128
            if (random != null) generator.init(size, random) else generator.init(size)
            return generator.generateKey().also { storedKeys[spec.keystoreAlias] = Entry(it, Date()) }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Registers the provider once per class loader; a provider of the same name from another
         * loader (another Robolectric sandbox) is replaced.
         */
        @JvmStatic
        @Synchronized
        fun install() {
            val existing = Security.getProvider(NAME)
            if (existing is AndroidKeyStoreStub) return
            if (existing != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
