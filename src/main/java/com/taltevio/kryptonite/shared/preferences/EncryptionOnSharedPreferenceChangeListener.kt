/*
 * Wraps a caller's change listener so that changes reported under encrypted keys reach it with the
 * key decrypted by the same key chain and codec used to store it.
 */
package com.taltevio.kryptonite.shared.preferences

import android.content.SharedPreferences
import com.taltevio.kryptonite.Codec
import com.taltevio.kryptonite.Kryptonite
import com.taltevio.kryptonite.shared.preferences.ext.decryptWithCodec

internal class EncryptionOnSharedPreferenceChangeListener(
    private val delegate: SharedPreferences.OnSharedPreferenceChangeListener,
    private val keyChain: Kryptonite,
    private val codec: Codec<String>
) : SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // The keysets are stored under plain keys on first use; callers never see them.
        if (isKeysetKey(key)) return
        // A null key stays null and is forwarded unchanged.
        val decryptedKey = key?.decryptWithCodec(keyChain, codec)
        delegate.onSharedPreferenceChanged(
            sharedPreferences,
            decryptedKey
        )
    }

    /**
     * Equality and hash depend only on the delegate, so a wrapper built fresh at unregistration
     * matches the one built at registration.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is EncryptionOnSharedPreferenceChangeListener) return false

        return delegate == other.delegate
    }

    override fun hashCode(): Int {
        return delegate.hashCode()
    }
}
