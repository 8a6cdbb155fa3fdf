/*
 * Encrypts and decrypts with a Tink Aead built from a JSON keyset on each call, binding every
 * ciphertext to the fixed additionalAuthenticationData. Decryption therefore needs the same
 * associated data used at encryption. Constructing the class registers the AEAD key types before
 * any parsing happens. Keyset failures become CorruptionException with the key's meta.
 */
package com.taltevio.kryptonite.tink.algorithms

import com.google.crypto.tink.Aead
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.aead.AeadConfig
import com.taltevio.kryptonite.KeyInfo
import com.taltevio.kryptonite.algorithms.Algorithm
import com.taltevio.kryptonite.exceptions.CorruptionException
import java.security.GeneralSecurityException

/**
 * AESTINK algorithm implementation
 *
 * @param additionalAuthenticationData an additional authentication to the datastream
 */
public class AesGcmNoPaddingAlgorithm(
    private val additionalAuthenticationData: ByteArray
) : Algorithm<KeysetHandleBytes> {

    /**
     * Registration must come before createAead, since getPrimitive looks up the registered key
     * type.
     */
    init {
        AeadConfig.register()
    }

    override fun encrypt(keyInfo: KeyInfo<KeysetHandleBytes>, plainText: ByteArray): ByteArray =
        getAead(keyInfo)
            .encrypt(plainText, additionalAuthenticationData)

    override fun decrypt(keyInfo: KeyInfo<KeysetHandleBytes>, ciphertext: ByteArray): ByteArray =
        getAead(keyInfo)
            .decrypt(ciphertext, additionalAuthenticationData)

    /**
     * Only GeneralSecurityException from building the primitive is wrapped; encrypt or decrypt
     * errors propagate unchanged.
     */
    internal fun getAead(keyInfo: KeyInfo<KeysetHandleBytes>): Aead {
        return try {
            createAead(keyInfo)
        } catch (exception: GeneralSecurityException) {
            throw CorruptionException(keyInfo.meta, exception)
        }
    }

    /**
     * Parses UTF-8 JSON keyset text with secret access granted, so the stored keyset holds
     * plaintext key material.
     */
    internal fun createAead(keyInfo: KeyInfo<KeysetHandleBytes>): Aead {
        return TinkJsonProtoKeysetFormat
            .parseKeyset(keyInfo.material.bytes.decodeToString(), InsecureSecretKeyAccess.get())
            .getPrimitive(Aead::class.java)
    }
}
