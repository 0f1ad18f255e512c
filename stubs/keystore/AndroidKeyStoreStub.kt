// Stand-in for the phone's AndroidKeyStore under Robolectric, which has none: a JCA provider under
// the same name, registered by the tests and the start before the app opens its vault. Keys made
// through KeyGenerator "AES" with a KeyGenParameterSpec are kept by alias for the run, as the phone
// keeps them between app starts; the cryptography with them is the JDK's. It serves only what
// SecureVault calls: KeyStore load, containsAlias, getKey and KeyGenerator "AES".
package dev.xray.manager.stubs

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
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        val present = Security.getProvider(NAME)
        if (present is StubProvider) return
        // Each Robolectric sandbox loads this object anew; a provider left by another sandbox would
        // expect that sandbox's KeyGenParameterSpec class, so it gives way to this one.
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    @Suppress("DEPRECATION")
    private class StubProvider : Provider(NAME, 1.0, "Stand-in for the phone's AndroidKeyStore") {
        init {
            putService(FactoryService(this, "KeyStore", NAME) { Keys() })
            putService(FactoryService(this, "KeyGenerator", "AES") { Generator() })
        }
    }

    // Built directly rather than by class name, since the JDK can't reach this file's private classes.
    private class FactoryService(provider: Provider, type: String, algorithm: String, private val make: () -> Any) :
        Provider.Service(provider, type, algorithm, FactoryService::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Keys : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unused()
        override fun engineGetCertificate(alias: String): Certificate = unused()
        override fun engineGetCreationDate(alias: String): Date = unused()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unused()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unused()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()
        override fun engineDeleteEntry(alias: String) = unused()
        override fun engineAliases(): Enumeration<String> = unused()
        override fun engineSize(): Int = unused()
        override fun engineIsKeyEntry(alias: String): Boolean = unused()
        override fun engineIsCertificateEntry(alias: String): Boolean = unused()
        override fun engineGetCertificateAlias(cert: Certificate): String = unused()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unused()
    }

    private class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = unused()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unused()

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenParameterSpec required" }
            return KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey()
                .also { keys[spec.keystoreAlias] = it }
        }
    }

    private fun unused(): Nothing = throw UnsupportedOperationException("not used by the app")
}
