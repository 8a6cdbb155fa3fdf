/*
 * Generates a new random AES-SIV key for Tink deterministic AEAD on every call. It returns the key
 * as a serialized JSON keyset under the caller's id, or aesKeyId when none is given.
 */
package com.taltevio.kryptonite.tink.key.provider

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.daead.AesSivParameters
import com.taltevio.kryptonite.KeyId
import com.taltevio.kryptonite.KeyInfo
import com.taltevio.kryptonite.KeyProvider
import com.taltevio.kryptonite.SizeInBytes
import com.taltevio.kryptonite.tink.algorithms.KeysetHandleBytes

class AesSivKeyGenerator(
    private val aesKeyId: String,
    private val keySize: SizeInBytes = SizeInBytes(64)
) : KeyProvider<KeysetHandleBytes> {

    /**
     * The default 64 bytes holds two 32-byte AES keys, because AES-SIV splits its key between the
     * MAC and encryption steps. NO_PREFIX keeps ciphertexts free of a key-ID prefix.
     */
    override fun provide(id: KeyId?): KeyInfo<KeysetHandleBytes> {
        val keyParameters = AesSivParameters.builder()
            .setKeySizeBytes(keySize.value)
            .setVariant(AesSivParameters.Variant.NO_PREFIX)
            .build()

        val keySetHandle: KeysetHandle = KeysetHandle.generateNew(keyParameters)

        val serialisedKey = TinkJsonProtoKeysetFormat.serializeKeyset(keySetHandle, InsecureSecretKeyAccess.get())

        return KeyInfo(
            id = id ?: KeyId(aesKeyId),
            data = KeysetHandleBytes(serialisedKey.toByteArray())
        )
    }
}
