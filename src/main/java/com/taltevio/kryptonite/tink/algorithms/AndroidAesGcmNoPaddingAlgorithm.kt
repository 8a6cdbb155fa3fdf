/*
 * Encrypts and decrypts with an AES-GCM key held in the Android Keystore under the alias taken
 * from the key material, so no key bytes pass through this class. A fresh keystore-backed Aead is
 * built on every call. Only a KeyException while building it becomes CorruptionException with the
 * key's meta; every other error propagates unchanged.
 */
package com.taltevio.kryptonite.tink.algorithms

import com.google.crypto.tink.Aead
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeystoreAesGcm
import com.taltevio.kryptonite.KeyInfo
import com.taltevio.kryptonite.SecretKeyAlias
import com.taltevio.kryptonite.algorithms.Algorithm
import com.taltevio.kryptonite.exceptions.CorruptionException
import java.security.KeyException

/**
 * AESGCMNOPAD algorithm implementation based on [AndroidKeystoreAesGcm]
 *
 * @param additionalAuthenticationData an additional authentication to the datastream
 */
public class AndroidAesGcmNoPaddingAlgorithm(
    private val additionalAuthenticationData: ByteArray
) : Algorithm<SecretKeyAlias> {

    /**
     * Registers Tink's AEAD key types for each instance, matching the other Tink algorithms.
     */
    init {
        AeadConfig.register()
    }

    override fun encrypt(keyInfo: KeyInfo<SecretKeyAlias>, plainText: ByteArray): ByteArray =
        getAead(keyInfo)
            .encrypt(plainText, additionalAuthenticationData)

    override fun decrypt(keyInfo: KeyInfo<SecretKeyAlias>, ciphertext: ByteArray): ByteArray =
        getAead(keyInfo)
            .decrypt(ciphertext, additionalAuthenticationData)

    /**
     * Ciphertexts from this Aead decrypt only with the same additionalAuthenticationData.
     */
    internal fun getAead(keyInfo: KeyInfo<SecretKeyAlias>): Aead {
        return try {
            createAead(keyInfo)
        } catch (exception: KeyException) {
            throw CorruptionException(keyInfo.meta, exception)
        }
    }

    /**
     * Returns the concrete keystore type, which getAead exposes only as Aead.
     */
    internal fun createAead(keyInfo: KeyInfo<SecretKeyAlias>): AndroidKeystoreAesGcm {
        return AndroidKeystoreAesGcm(keyInfo.material.alias)
    }
}
