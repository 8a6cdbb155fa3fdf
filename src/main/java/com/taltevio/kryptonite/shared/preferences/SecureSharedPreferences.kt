/*
 * Wraps a SharedPreferences so that keys and values are stored encrypted. Keys go through
 * keyChain, the deterministic chain, so a plain key always maps to the same stored key. Values go
 * through valueChain, which uses AES-GCM with a fixed AAD tag. Both chains keep their keysets in
 * the same preferences under two plain keys, protected by masterKeyChain, and all three chains
 * share one ClearPrefs recovery. Reads decrypt through the ext helpers, writes go through
 * SecureEditor, and primitives are stored as strings and parsed back.
 */
package com.taltevio.kryptonite.shared.preferences

import android.content.SharedPreferences
import com.taltevio.kryptonite.Codec
import com.taltevio.kryptonite.Kryptonite
import com.taltevio.kryptonite.tink.KeysetHandleByteCodec
import com.taltevio.kryptonite.tink.algorithms.AesCtrNoPaddingAlgorithm
import com.taltevio.kryptonite.tink.algorithms.AesGcmNoPaddingAlgorithm
import com.taltevio.kryptonite.tink.key.provider.AesGcmKeyGenerator
import com.taltevio.kryptonite.tink.key.provider.AesSivKeyGenerator
import com.taltevio.kryptonite.shared.preferences.ext.contains
import com.taltevio.kryptonite.shared.preferences.ext.decryptAll
import com.taltevio.kryptonite.shared.preferences.ext.getDecryptedString
import com.taltevio.kryptonite.shared.preferences.ext.getDecryptedStringSet
import com.taltevio.kryptonite.shared.preferences.ext.putEncryptedString
import com.taltevio.kryptonite.shared.preferences.ext.putEncryptedStringSet
import com.taltevio.kryptonite.shared.preferences.ext.remove
import com.taltevio.kryptonite.shared.preferences.key.provider.SharedPreferencesKeyProvider
import com.taltevio.kryptonite.shared.preferences.recoveries.ClearPrefs

/**
 * kryptonite serves only as the base of masterKeyChain, and codec is handed to every encrypt and
 * decrypt helper.
 */
@Suppress("UnusedPrivateMember", "TooManyFunctions", "StringLiteralDuplication")
class SecureSharedPreferences(
    private val sharedPreferences: SharedPreferences,
    private val kryptonite: Kryptonite,
    private val codec: Codec<String>
) : SharedPreferences {

    /**
     * This one recovery instance is shared by all three chains.
     */
    private val clearRecovery = ClearPrefs(sharedPreferences, codec)

    /**
     * This is a copy of the caller's chain with clearRecovery added; both key providers below use
     * it, with KeysetHandleByteCodec, for the keysets they keep in sharedPreferences.
     */
    private val masterKeyChain = kryptonite
        .newBuilder()
        .addRecovery(clearRecovery)
        .build()

    /**
     * Properties initialize in declaration order, so clearRecovery and masterKeyChain must stay
     * above this chain and valueChain, or they would still be null here.
     */
    private val keyChain = Kryptonite {
        recoveries {
            add(clearRecovery)
        }

        cryptography {
            algorithms {
                add(
                    AesCtrNoPaddingAlgorithm()
                ) {
                    // This keyset lives in the same preferences under the plain key
                    // DETERMINISTIC_AES_KEY_PREFS_KEY, which is why getAll and the listener skip
                    // it.
                    provideKey {
                        from(
                            SharedPreferencesKeyProvider(
                                sharedPreferences,
                                AesSivKeyGenerator(DETERMINISTIC_AES_KEY_PREFS_KEY),
                                DETERMINISTIC_AES_KEY_PREFS_KEY,
                                masterKeyChain,
                                KeysetHandleByteCodec()
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * This chain encrypts values with its own keyset, kept under AES_KEY_PREFS_KEY.
     */
    private val valueChain = Kryptonite {
        recoveries {
            add(clearRecovery)
        }

        cryptography {
            algorithms {
                // GCM authenticates the AAD bytes with each value, so changing AAD_TAG makes
                // values written before the change fail to decrypt.
                add(
                    AesGcmNoPaddingAlgorithm(
                        AAD_TAG.toByteArray(Charsets.UTF_8)
                    )
                ) {
                    provideKey {
                        from(
                            SharedPreferencesKeyProvider(
                                sharedPreferences,
                                AesGcmKeyGenerator(AES_KEY_PREFS_KEY),
                                AES_KEY_PREFS_KEY,
                                masterKeyChain,
                                KeysetHandleByteCodec()
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * isKeysetKey is passed so that decryptAll can single out the two plain keyset entries instead
     * of treating them as encrypted ones.
     */
    override fun getAll(): Map<String, *> {
        return sharedPreferences.decryptAll(keyChain, valueChain, codec) { key ->
            isKeysetKey(key)
        }
    }

    /**
     * keyChain maps the plain key to the stored entry and valueChain decrypts its value; a null
     * result, as for a missing key, yields defValue.
     */
    override fun getString(key: String, defValue: String?): String? {
        return sharedPreferences.getDecryptedString(key, keyChain, valueChain, codec) ?: defValue
    }

    override fun getStringSet(key: String, defValues: MutableSet<String>?): Set<String?>? {
        return sharedPreferences.getDecryptedStringSet(key, keyChain, valueChain, codec) ?: defValues
    }

    /**
     * Numbers are stored as encrypted decimal strings, so putInt(k, 42) stores "42" and this reads
     * back 42. Text that is not an int, such as a value written by putString, makes toInt throw.
     */
    override fun getInt(key: String, defValue: Int): Int {
        return sharedPreferences.getDecryptedString(key, keyChain, valueChain, codec)?.toInt() ?: defValue
    }

    override fun getLong(key: String, defValue: Long): Long {
        return sharedPreferences.getDecryptedString(key, keyChain, valueChain, codec)?.toLong() ?: defValue
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return sharedPreferences.getDecryptedString(key, keyChain, valueChain, codec)?.toFloat() ?: defValue
    }

    /**
     * toBoolean gives true only for "true" in any letter case, so any other stored text gives
     * false, not defValue.
     */
    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return sharedPreferences.getDecryptedString(key, keyChain, valueChain, codec)?.toBoolean() ?: defValue
    }

    /**
     * Only the key needs encrypting here, so no value chain is passed.
     */
    override fun contains(key: String): Boolean {
        return sharedPreferences.contains(key, keyChain, codec)
    }

    override fun edit(): SharedPreferences.Editor {
        return SecureEditor()
    }

    /**
     * A null listener is passed on as null.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        val delegate = listener?.let {
            EncryptionOnSharedPreferenceChangeListener(it, keyChain, codec)
        }

        sharedPreferences.registerOnSharedPreferenceChangeListener(delegate)
    }

    /**
     * The wrapper built here is new, but it equals the registered one because equals compares
     * delegates only.
     */
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        val delegate = listener?.let {
            EncryptionOnSharedPreferenceChangeListener(it, keyChain, codec)
        }

        sharedPreferences.unregisterOnSharedPreferenceChangeListener(delegate)
    }

    /**
     * Each edit() opens a new underlying editor. Every put encrypts into it at once, and nothing
     * is saved until commit or apply.
     */
    private inner class SecureEditor(
        private val prefsEditor: SharedPreferences.Editor = sharedPreferences.edit()
    ) : SharedPreferences.Editor {

        /**
         * apply { } here is Kotlin's scope function, which returns this SecureEditor for chaining;
         * it is not Editor.apply().
         */
        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            return apply { prefsEditor.putEncryptedString(key, value, keyChain, valueChain, codec) }
        }

        override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
            return apply { prefsEditor.putEncryptedStringSet(key, values, keyChain, valueChain, codec) }
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            return apply { prefsEditor.putEncryptedString(key, value.toString(), keyChain, valueChain, codec) }
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            return apply { prefsEditor.putEncryptedString(key, value.toString(), keyChain, valueChain, codec) }
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            return apply { prefsEditor.putEncryptedString(key, value.toString(), keyChain, valueChain, codec) }
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            return apply { prefsEditor.putEncryptedString(key, value.toString(), keyChain, valueChain, codec) }
        }

        /**
         * Only the key is encrypted, to find the entry to remove.
         */
        override fun remove(key: String): SharedPreferences.Editor {
            return apply { prefsEditor.remove(key, keyChain, codec) }
        }

        /**
         * Clears every entry of the underlying file, including the two plain keyset entries.
         */
        override fun clear(): SharedPreferences.Editor {
            return apply { prefsEditor.clear() }
        }

        /**
         * Writes go through the underlying editor, and its result is returned as is.
         */
        override fun commit(): Boolean {
            return prefsEditor.commit()
        }

        override fun apply() {
            return prefsEditor.apply()
        }
    }
}

/**
 * The tag used for Additional Authenticated Data by the
 * [com.taltevio.kryptonite.tink.algorithms.AesGcmNoPaddingAlgorithm]
 * when working with Shared Preferences.
 */
internal const val AAD_TAG = "KryptonitePreferencesV1"

/**
 * The preference key for the deterministic AES keyset
 * [com.taltevio.kryptonite.tink.algorithms.AesCtrNoPaddingAlgorithm] will use to deterministically
 * encrypt [SharedPreferences] keys.
 */
internal const val DETERMINISTIC_AES_KEY_PREFS_KEY = "com.taltevio.kryptonite.shared.preferences.DETERMINISTIC_AES_KEY_PREFS_KEY"

/**
 * The preference key for the AES keyset
 * [com.taltevio.kryptonite.tink.algorithms.AesGcmNoPaddingAlgorithm] will use to encrypt the
 * [SharedPreferences] values.
 */
internal const val AES_KEY_PREFS_KEY = "com.taltevio.kryptonite.shared.preferences.AES_KEY_PREFS_KEY"

/**
 * Whether [key] is one of the two plain keys the keysets are stored under.
 */
internal fun isKeysetKey(key: String?): Boolean = key == DETERMINISTIC_AES_KEY_PREFS_KEY || key == AES_KEY_PREFS_KEY
