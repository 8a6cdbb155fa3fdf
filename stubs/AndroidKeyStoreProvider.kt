/*
 * Stand-in for the Android Keystore, which is a device part that Robolectric lacks: a JCA Provider
 * named AndroidKeyStore whose KeyStore keeps secret keys in memory, shared by every instance. It
 * holds only what Tink's AndroidKeystoreAesGcm and a caller use: load, getKey, putting a secret key
 * under an alias, containsAlias and deleteEntry. Install it with Security.addProvider.
 */
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", InMemoryKeyStore::class.java.name)
    }
}

class InMemoryKeyStore : KeyStoreSpi() {

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as? SecretKey ?: throw KeyStoreException("Only secret keys are kept")
    }

    /**
     * As on Android, a secret key entry needs no password.
     */
    override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protection: KeyStore.ProtectionParameter?) {
        keys[alias] = (entry as? KeyStore.SecretKeyEntry)?.secretKey ?: throw KeyStoreException("Only secret keys are kept")
    }

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

    override fun engineSize(): Int = keys.size

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not held by this stand-in")

    private companion object {
        val keys = ConcurrentHashMap<String, SecretKey>()
    }
}
