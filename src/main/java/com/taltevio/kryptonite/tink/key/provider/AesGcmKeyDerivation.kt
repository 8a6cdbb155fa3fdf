/*
 * Derives an AES-GCM key from a secret string and a salt with HKDF, wraps it as the only, primary
 * entry of a Tink keyset and returns the keyset serialized as JSON bytes. provide calls
 * createAesGcmKey, which runs deriveKeyFrom and builds an AesGcmKey from the derived bytes, with
 * parameters taken from the constructor sizes. The same input, salt, info and key size always
 * yield the same key bytes.
 */
package com.taltevio.kryptonite.tink.key.provider

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.aead.AesGcmKey
import com.google.crypto.tink.aead.AesGcmParameters
import com.google.crypto.tink.aead.internal.AesGcmJceUtil
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.util.SecretBytes
import com.taltevio.kryptonite.KeyId
import com.taltevio.kryptonite.KeyInfo
import com.taltevio.kryptonite.KeyProvider
import com.taltevio.kryptonite.SizeInBytes
import com.taltevio.kryptonite.tink.algorithms.KeysetHandleBytes

/**
 * MAC algorithm name passed to Tink's Hkdf, so the derivation is HKDF over HMAC with SHA-256.
 */
private const val HKDF_ALGORITHM = "HMACSHA256"

class AesGcmKeyDerivation(
    private val aesKeyId: String,
    // Input key material: secret bytes from which to derive AES GCM key
    private val input: String,
    // Salt for key derivation
    private val salt: String,
    // Info key which is context information to be used in key derivation
    private val optionalInfo: String? = null,
    private val keySize: SizeInBytes = SizeInBytes(32),
    private val tagSize: SizeInBytes = SizeInBytes(16),
    private val ivSize: SizeInBytes = SizeInBytes(12)
) : KeyProvider<KeysetHandleBytes> {

    /**
     * The key is derived again on every call, and the caller's id wins over aesKeyId.
     */
    override fun provide(id: KeyId?): KeyInfo<KeysetHandleBytes> {
        val aesKey = createAesGcmKey()

        // withRandomId gives each call a new keyset key ID, so two calls produce different JSON
        // even though the key bytes match.
        val keySetHandle = KeysetHandle.newBuilder()
            .addEntry(
                KeysetHandle
                    .importKey(aesKey)
                    .withRandomId()
                    .makePrimary()
            )
            .build()

        // Writing key material in plain JSON requires the InsecureSecretKeyAccess token.
        val serialisedKey = TinkJsonProtoKeysetFormat.serializeKeyset(keySetHandle, InsecureSecretKeyAccess.get())

        return KeyInfo(
            id = id ?: KeyId(aesKeyId),
            data = KeysetHandleBytes(serialisedKey.toByteArray())
        )
    }

    /**
     * keySize.value sets both the HKDF output length and the key size declared in the parameters,
     * so the two always agree; the default 32 gives 32 derived bytes, an AES-256 key.
     */
    private fun createAesGcmKey() = deriveKeyFrom(input, salt, optionalInfo)
        .let { AesGcmJceUtil.getSecretKey(it) }
        .encoded
        .let { SecretBytes.copyFrom(it, InsecureSecretKeyAccess.get()) }
        .let { inputKey ->

            val keyParameters = AesGcmParameters.builder()
                .setKeySizeBytes(keySize.value)
                .setTagSizeBytes(tagSize.value)
                .setIvSizeBytes(ivSize.value)
                .setVariant(AesGcmParameters.Variant.NO_PREFIX)
                .build()

            AesGcmKey.builder()
                .setKeyBytes(inputKey)
                .setParameters(keyParameters)
                .build()
        }

    /**
     * toByteArray encodes each string as UTF-8, so the exact characters of input, salt and info
     * decide the result.
     */
    private fun deriveKeyFrom(input: String, salt: String, optionalInfo: String? = null): ByteArray = Hkdf
        .computeHkdf(
            HKDF_ALGORITHM,
            input.toByteArray(),
            salt.toByteArray(),
            optionalInfo?.toByteArray(),
            keySize.value
        )
}
