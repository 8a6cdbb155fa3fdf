/*
 * Round-trips data through one-algorithm chains built from the tink package's algorithms: derived
 * keys must match by passphrase, AesCtrNoPaddingAlgorithm with a fixed keyset must repeat its
 * output for equal input, and AES-GCM must refuse ciphertext under another aad.
 */
package com.taltevio.kryptonite.tink

import com.taltevio.kryptonite.KeyProvider
import com.taltevio.kryptonite.Kryptonite
import com.taltevio.kryptonite.algorithms.Algorithm
import com.taltevio.kryptonite.derivedChain
import com.taltevio.kryptonite.fixedKey
import com.taltevio.kryptonite.tink.algorithms.AesCtrNoPaddingAlgorithm
import com.taltevio.kryptonite.tink.algorithms.AesGcmNoPaddingAlgorithm
import com.taltevio.kryptonite.tink.algorithms.KeysetHandleBytes
import com.taltevio.kryptonite.tink.key.provider.AesGcmKeyGenerator
import com.taltevio.kryptonite.tink.key.provider.AesSivKeyGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.GeneralSecurityException

@RunWith(RobolectricTestRunner::class)
class TinkChainTest {

    private val aad = "aad".toByteArray()

    /**
     * One type parameter ties algorithm and provider, so a provider of the wrong key type does not
     * compile.
     */
    private fun <T> chain(algorithm: Algorithm<T>, keyProvider: KeyProvider<T>) = Kryptonite {
        cryptography {
            algorithms {
                add(algorithm) {
                    provideKey { from(keyProvider) }
                }
            }
        }
    }

    @Test
    fun derivedKeyChainsFromTheSamePassphraseReadEachOther() {
        val encrypted = derivedChain("passphrase").encrypt("secret".toByteArray())

        assertEquals("secret", derivedChain("passphrase").decrypt(encrypted).decodeToString())
        // The header's algorithm and key id still match, so the entry is found and the failure
        // comes from decrypting under another passphrase's key.
        assertThrows(GeneralSecurityException::class.java) { derivedChain("another").decrypt(encrypted) }
    }

    @Test
    fun deterministicChainGivesEqualBytesForEqualPlaintext() {
        // The keyset is made once and handed to fixedKey, so both encryptions use the same key and
        // header id siv.
        val keyset = AesSivKeyGenerator("siv").provide(null).material
        val chain = chain(AesCtrNoPaddingAlgorithm(), fixedKey("siv", keyset))

        val first = chain.encrypt("key".toByteArray())

        // Header and payload must match byte for byte.
        assertArrayEquals(first, chain.encrypt("key".toByteArray()))
        assertEquals("key", chain.decrypt(first).decodeToString())
    }

    @Test
    fun generatedKeysetRoundTripsOnlyWithTheSameAad() {
        val keyset = AesGcmKeyGenerator("gcm").provide(null).material
        val encrypted = chain(AesGcmNoPaddingAlgorithm(aad), fixedKey("gcm", keyset)).encrypt("secret".toByteArray())

        val sameAad = chain(AesGcmNoPaddingAlgorithm(aad), fixedKey("gcm", keyset))
        // Same keyset, different aad: the header matches, so only the algorithm can reject it.
        val otherAad = chain(AesGcmNoPaddingAlgorithm("other".toByteArray()), fixedKey("gcm", keyset))
        assertEquals("secret", sameAad.decrypt(encrypted).decodeToString())
        assertThrows(GeneralSecurityException::class.java) { otherAad.decrypt(encrypted) }
    }
}
