package com.taltevio.kryptonite.shared.preferences.key.provider

import android.content.SharedPreferences
import com.taltevio.kryptonite.Codec
import com.taltevio.kryptonite.KeyId
import com.taltevio.kryptonite.KeyInfo
import com.taltevio.kryptonite.KeyProvider
import com.taltevio.kryptonite.Kryptonite
import com.taltevio.kryptonite.android.ext.decodeFromBase64
import com.taltevio.kryptonite.android.ext.encodeToBase64
import com.taltevio.kryptonite.tink.algorithms.KeysetHandleBytes

/**
 * Keeps one keyset in [sharedPreferences] under the plain key [prefsKey], encrypted with [keyChain]
 * and stored as Base64 text. The first call takes a new keyset from [keyProvider] and stores it.
 */
class SharedPreferencesKeyProvider(
    private val sharedPreferences: SharedPreferences,
    private val keyProvider: KeyProvider<KeysetHandleBytes>,
    private val prefsKey: String,
    private val keyChain: Kryptonite,
    private val codec: Codec<KeysetHandleBytes>
) : KeyProvider<KeysetHandleBytes> {

    override fun provide(id: KeyId?): KeyInfo<KeysetHandleBytes> {
        val keyId = id ?: KeyId(prefsKey)
        val stored = sharedPreferences.getString(prefsKey, null)
        val keyset = if (stored != null) {
            codec.decode(keyChain.decrypt(stored.decodeFromBase64()))
        } else {
            keyProvider.provide(keyId).material.also { created ->
                sharedPreferences.edit()
                    .putString(prefsKey, keyChain.encrypt(codec.encode(created)).encodeToBase64())
                    .commit()
            }
        }
        return KeyInfo(id = keyId, data = keyset)
    }
}
