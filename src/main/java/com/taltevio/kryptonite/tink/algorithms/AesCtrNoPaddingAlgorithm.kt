/*
 * Encrypts and decrypts with a Tink deterministic AEAD built anew from a JSON keyset on every
 * call, so equal plaintext and associatedData always give equal ciphertext. The class must be
 * constructed, which registers the deterministic AEAD key types, before any keyset is parsed.
 * Keyset parse or primitive failures become CorruptionException carrying the key's meta.
 */
package com.taltevio.kryptonite.tink.algorithms

import com.google.crypto.tink.DeterministicAead
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.daead.DeterministicAeadConfig
import com.taltevio.kryptonite.KeyInfo
import com.taltevio.kryptonite.algorithms.Algorithm
import com.taltevio.kryptonite.exceptions.CorruptionException
import java.security.GeneralSecurityException

/**
 * AESTINK algorithm implementation
 *
 * @param associatedData associated data passed to deterministic encryption and decryption
 */
public class AesCtrNoPaddingAlgorithm(
    private val associatedData: ByteArray? = null
) : Algorithm<KeysetHandleBytes> {

    /**
     * Runs once per instance so the keyset's key type is known when getPrimitive runs.
     */
    init {
        DeterministicAeadConfig.register()
    }

    override fun encrypt(keyInfo: KeyInfo<KeysetHandleBytes>, plainText: ByteArray): ByteArray =
        getDeterministicAead(keyInfo)
            .encryptDeterministically(plainText, associatedData)

    override fun decrypt(keyInfo: KeyInfo<KeysetHandleBytes>, ciphertext: ByteArray): ByteArray =
        getDeterministicAead(keyInfo)
            .decryptDeterministically(ciphertext, associatedData)

    /**
     * Only primitive creation is guarded; failures inside encryptDeterministically or
     * decryptDeterministically reach the caller unwrapped.
     */
    internal fun getDeterministicAead(keyInfo: KeyInfo<KeysetHandleBytes>): DeterministicAead {
        return try {
            createDeterministicAead(keyInfo)
        } catch (exception: GeneralSecurityException) {
            throw CorruptionException(keyInfo.meta, exception)
        }
    }

    /**
     * Material bytes are read as UTF-8 JSON keyset text with secret access granted, so the keyset
     * must be stored unencrypted.
     */
    internal fun createDeterministicAead(keyInfo: KeyInfo<KeysetHandleBytes>): DeterministicAead = TinkJsonProtoKeysetFormat
        .parseKeyset(keyInfo.material.bytes.decodeToString(), InsecureSecretKeyAccess.get())
        .getPrimitive(DeterministicAead::class.java)
}
