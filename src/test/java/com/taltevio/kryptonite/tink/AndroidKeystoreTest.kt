package com.taltevio.kryptonite.tink

import android.content.Context
import com.taltevio.kryptonite.KeyId
import com.taltevio.kryptonite.KeyInfo
import com.taltevio.kryptonite.KeyProvider
import com.taltevio.kryptonite.Kryptonite
import com.taltevio.kryptonite.SecretKeyAlias
import com.taltevio.kryptonite.exceptions.CorruptionException
import com.taltevio.kryptonite.shared.preferences.ext.secureWith
import com.taltevio.kryptonite.tink.algorithms.AndroidAesGcmNoPaddingAlgorithm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreProvider
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.Security
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
class AndroidKeystoreTest {

    /**
     * Lazy, so getInstance runs after installKeystore has added the provider.
     */
    private val keyStore: KeyStore by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }

    @Before
    fun installKeystore() {
        Security.addProvider(AndroidKeyStoreProvider())
    }

    private fun putKey(alias: String) {
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        keyStore.setEntry(alias, KeyStore.SecretKeyEntry(key), null)
    }

    private fun chain(alias: String, aad: String) = Kryptonite {
        cryptography {
            algorithms {
                add(AndroidAesGcmNoPaddingAlgorithm(aad.toByteArray())) {
                    provideKey {
                        from(object : KeyProvider<SecretKeyAlias> {
                            // The material is the alias, whatever id the header holds; a null id
                            // takes the alias as key id.
                            override fun provide(id: KeyId?) = KeyInfo(id ?: KeyId(alias), SecretKeyAlias(alias))
                        })
                    }
                }
            }
        }
    }

    @Test
    fun keystoreKeyRoundTripsOnlyWithItsAad() {
        putKey("round-trip")
        val encrypted = chain("round-trip", "aad").encrypt("secret".toByteArray())

        assertEquals("secret", chain("round-trip", "aad").decrypt(encrypted).decodeToString())
        assertThrows(GeneralSecurityException::class.java) { chain("round-trip", "other").decrypt(encrypted) }
        // missing was never put, and the CorruptionException names the key id given for null, here
        // the alias.
        val missing = assertThrows(CorruptionException::class.java) { chain("missing", "aad").encrypt(byteArrayOf(1)) }
        assertEquals(KeyId("missing"), missing.meta)
    }

    @Test
    fun preferencesRecoverWhenTheKeystoreKeyIsGone() {
        val plain = RuntimeEnvironment.getApplication().getSharedPreferences("keystore", Context.MODE_PRIVATE)
        // Wrapping before putKey is fine; the test only needs the key by the first write.
        val prefs = plain.secureWith(chain("preferences", "aad"))
        putKey("preferences")
        prefs.edit().putString("name", "value").commit()
        assertEquals("value", prefs.getString("name", null))

        keyStore.deleteEntry("preferences")
        assertThrows(CorruptionException::class.java) { prefs.getString("name", null) }
        assertTrue(plain.all.isEmpty())

        putKey("preferences")
        prefs.edit().putString("name", "again").commit()
        assertEquals("again", prefs.getString("name", null))
    }
}
