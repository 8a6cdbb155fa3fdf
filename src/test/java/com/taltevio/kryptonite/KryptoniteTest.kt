/*
 * Checks how a chain fails: unreadable headers, a header naming an algorithm the chain lacks, an
 * entry without a key provider, and a corrupted key that every recovery sees before the caller
 * does. fixedKey and derivedChain are helpers that other tests import.
 */
package com.taltevio.kryptonite

import com.taltevio.kryptonite.exceptions.CorruptionException
import com.taltevio.kryptonite.exceptions.NoKeyProviderException
import com.taltevio.kryptonite.format.FormatUnsupportedException
import com.taltevio.kryptonite.tink.algorithms.AesCtrNoPaddingAlgorithm
import com.taltevio.kryptonite.tink.algorithms.AesGcmNoPaddingAlgorithm
import com.taltevio.kryptonite.tink.algorithms.KeysetHandleBytes
import com.taltevio.kryptonite.tink.key.provider.AesGcmKeyDerivation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KryptoniteTest {

    @Test
    fun decryptRejectsBytesItCannotRead() {
        val chain = derivedChain("passphrase")
        // The first byte is not MAGIC, so Header.read rejects it before reading any text.
        assertThrows(FormatUnsupportedException::class.java) { chain.decrypt("never written".toByteArray()) }
        // Magic and version match, but readUTF needs a two-byte length and finds one byte, so the
        // EOFException becomes FormatUnsupportedException.
        assertThrows(FormatUnsupportedException::class.java) { chain.decrypt(byteArrayOf(0x4B, 1, 0)) }

        val other = Kryptonite {
            cryptography { algorithms { add(AesCtrNoPaddingAlgorithm()) } }
        }
        // The header names AesGcmNoPaddingAlgorithm's class, which other does not hold; encrypting
        // fails too, since its one entry got no provideKey.
        assertThrows(NoKeyProviderException::class.java) { other.decrypt(chain.encrypt("x".toByteArray())) }
        assertThrows(NoKeyProviderException::class.java) { other.encrypt("x".toByteArray()) }
    }

    @Test
    fun corruptedKeyReachesEveryRecoveryAndIsThrownOn() {
        val seen = mutableListOf<String>()
        val chain = Kryptonite {
            recoveries { add(recorder(seen, "first")) }
            cryptography {
                algorithms {
                    add(AesGcmNoPaddingAlgorithm("aad".toByteArray())) {
                        provideKey { from(fixedKey("broken", KeysetHandleBytes("not a keyset".toByteArray()))) }
                    }
                }
            }
        }.newBuilder().addRecovery(recorder(seen, "second")).build()

        // newBuilder copies the recovery list, so second runs after first; the test expects the
        // unparsable keyset as a CorruptionException naming the key id fixedKey gives for null.
        val thrown = assertThrows(CorruptionException::class.java) { chain.encrypt("x".toByteArray()) }

        assertEquals(KeyId("broken"), thrown.meta)
        assertEquals(listOf("first broken", "second broken"), seen)
    }

    private fun recorder(seen: MutableList<String>, name: String) = object : Recovery {
        override fun recover(exception: CorruptionException) {
            seen += "$name ${exception.meta.value}"
        }
    }
}

/**
 * A key provider that always gives the same keyset, as a caller that keeps its keyset would.
 */
fun fixedKey(name: String, keyset: KeysetHandleBytes) = object : KeyProvider<KeysetHandleBytes> {
    // A given id is echoed back; only a null id takes name, and the keyset never changes.
    override fun provide(id: KeyId?) = KeyInfo(id ?: KeyId(name), keyset)
}

/**
 * An AES-GCM chain whose key is derived from [passphrase], as a caller without a stored keyset
 * would build it.
 */
fun derivedChain(passphrase: String) = Kryptonite {
    cryptography {
        algorithms {
            add(AesGcmNoPaddingAlgorithm("aad".toByteArray())) {
                provideKey { from(AesGcmKeyDerivation("derived", passphrase, "salt")) }
            }
        }
    }
}
