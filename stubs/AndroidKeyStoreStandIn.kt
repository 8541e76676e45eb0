/*
 * Stand-in for the host's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator taking KeyGenParameterSpec.
 * Keys are real JDK AES keys kept in memory under the spec's alias; tests call install() first.
 */
package net.drateria.bbsterm.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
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

/**
 * Registers the "AndroidKeyStore" provider. install() may be called any number of times; it
 * replaces a provider left by another class loader (another Robolectric sandbox) with its own.
 */
object AndroidKeyStoreStandIn {
    /** The keys generated so far, by alias, as the keystore holds them. */
    private val keys = ConcurrentHashMap<String, Key>()

    fun install() {
        val old = Security.getProvider(NAME)
        if (old is StandInProvider) return
        if (old != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private const val NAME = "AndroidKeyStore"

    private class StandInProvider : Provider(NAME, "1.0", "Stand-in for the Android Keystore") {
        init {
            putService(Svc(this, "KeyStore", NAME, Store::class.java) { Store() })
            putService(Svc(this, "KeyGenerator", "AES", AesGenerator::class.java) { AesGenerator() })
        }
    }

    /** A service that makes its engine directly instead of by reflection. */
    private class Svc(p: Provider, type: String, alg: String, c: Class<*>, val make: () -> Any) :
        Provider.Service(p, type, alg, c.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    /** The keystore's view of [keys]: key entries only, no certificates, nothing to load or store. */
    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Makes a JDK AES key of the spec's size (256 bits when it gives none) and keeps it under its alias. */
    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val g = KeyGenerator.getInstance("AES")
            g.init(if (s.keySize > 0) s.keySize else 256)
            return g.generateKey().also { keys[s.keystoreAlias] = it }
        }
    }
}
