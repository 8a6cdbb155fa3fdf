/*
 * Generates a new random AES-GCM key on every call and wraps it in a one-key Tink keyset. It
 * returns the keyset as serialized JSON bytes under the caller's id, or aesKeyId when none is
 * given. Nothing ties the key to any input, so the returned bytes are the only way to get the same
 * key back.
 */
package com.taltevio.kryptonite.tink.key.provider

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.aead.AesGcmParameters
import com.taltevio.kryptonite.KeyId
import com.taltevio.kryptonite.KeyInfo
import com.taltevio.kryptonite.KeyProvider
import com.taltevio.kryptonite.SizeInBytes
import com.taltevio.kryptonite.tink.algorithms.KeysetHandleBytes

class AesGcmKeyGenerator(
    private val aesKeyId: String,
    private val keySize: SizeInBytes = SizeInBytes(32),
    private val tagSize: SizeInBytes = SizeInBytes(16),
    private val ivSize: SizeInBytes = SizeInBytes(12)
) : KeyProvider<KeysetHandleBytes> {

    /**
     * NO_PREFIX keeps ciphertexts free of a Tink key-ID prefix; the defaults give a 32-byte key, a
     * 16-byte tag and a 12-byte IV.
     */
    override fun provide(id: KeyId?): KeyInfo<KeysetHandleBytes> {
        val keyParameters = AesGcmParameters.builder()
            .setKeySizeBytes(keySize.value)
            .setTagSizeBytes(tagSize.value)
            .setIvSizeBytes(ivSize.value)
            .setVariant(AesGcmParameters.Variant.NO_PREFIX)
            .build()

        val keySetHandle: KeysetHandle = KeysetHandle.generateNew(keyParameters)

        val serialisedKey = TinkJsonProtoKeysetFormat.serializeKeyset(keySetHandle, InsecureSecretKeyAccess.get())

        return KeyInfo(
            id = id ?: KeyId(aesKeyId),
            data = KeysetHandleBytes(serialisedKey.toByteArray())
        )
    }
}
