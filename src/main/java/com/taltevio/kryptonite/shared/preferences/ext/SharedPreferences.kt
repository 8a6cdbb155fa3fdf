package com.taltevio.kryptonite.shared.preferences.ext

import android.content.SharedPreferences
import com.taltevio.kryptonite.Codec
import com.taltevio.kryptonite.Kryptonite
import com.taltevio.kryptonite.KryptoniteBuilder
import com.taltevio.kryptonite.exceptions.NoKeyProviderException
import com.taltevio.kryptonite.format.FormatUnsupportedException
import com.taltevio.kryptonite.shared.preferences.SecureSharedPreferences
import com.taltevio.kryptonite.shared.preferences.codec.Base64Codec
import com.taltevio.kryptonite.shared.preferences.codec.CodecException

/**
 * Read an encrypted value from the [SharedPreferences] storage.
 *
 * The value is decrypted from the provided instance of the [Kryptonite]
 * wrapper class of the actual data.
 *
 * The key is encrypted and encoded to a string using the provided [codec] before the lookup.
 *
 * @param key Name of the shared preference
 * @param keyChain [Kryptonite] wrapper through which the key gets encrypted
 * @param valueChain [Kryptonite] wrapper through which the value of the preference gets decrypted
 * @param codec [Codec] responsible for transcoding the type from [ByteArray] to [String] and vice-versa
 *
 * @return String value behind the requested key, or `null` of the key does not exist in the storage
 */
fun SharedPreferences.getDecryptedString(
    key: String,
    keyChain: Kryptonite,
    valueChain: Kryptonite,
    codec: Codec<String>
): String? = getString(key.encryptWithCodec(keyChain, codec), null)
    ?.decryptWithCodec(valueChain, codec)


/**
 * Read an encrypted [Set] from the [SharedPreferences] storage.
 *
 * Returned values are decrypted from the provided instance of the [Kryptonite]
 * wrapper class of the actual data.
 *
 * The key is encrypted and encoded to a string using the provided [codec] before the lookup.
 *
 * @param key Name of the preference
 * @param keyChain [Kryptonite] wrapper through which the key gets encrypted
 * @param valueChain [Kryptonite] wrapper through which the value of the preference gets decrypted
 * @param codec [Codec] responsible for transcoding the type from [ByteArray] to [String] and vice-versa
 *
 * @return [Set] value behind the requested key, or `null` if the key does not exist in the storage
 */
fun SharedPreferences.getDecryptedStringSet(
    key: String,
    keyChain: Kryptonite,
    valueChain: Kryptonite,
    codec: Codec<String>
): MutableSet<String?>? = getStringSet(key.encryptWithCodec(keyChain, codec), null)
    ?.map { it?.decryptWithCodec(valueChain, codec) }
    ?.toMutableSet()


/**
 * Wrapper for [SharedPreferences.Editor.putString] with encrypted keys and values.
 *
 * The key of the preference is encrypted and encoded to a string using the provided [codec].
 * The value of the preference is encrypted before getting stored.
 *
 * @param key Name of the shared preference
 * @param value String value which gets encrypted before getting persisted
 * @param keyChain [Kryptonite] wrapper through which the key gets encrypted and persisted
 * @param valueChain [Kryptonite] wrapper through which the value of the preference gets encrypted and persisted
 * @param codec [Codec] responsible for transcoding the type from [ByteArray] to [String] and vice-versa
 *
 * @return The [SharedPreferences.Editor] for chaining
 */
fun SharedPreferences.Editor.putEncryptedString(
    key: String,
    value: String?,
    keyChain: Kryptonite,
    valueChain: Kryptonite,
    codec: Codec<String>
): SharedPreferences.Editor = putString(
    key.encryptWithCodec(keyChain, codec),
    value?.encryptWithCodec(valueChain, codec)
)


/**
 * Wrapper for [SharedPreferences.Editor.putStringSet] with encrypted keys and values.
 *
 * The key of the preference is encrypted and encoded to a string using the provided [codec].
 * The values of the preference are encrypted before getting stored.
 *
 * @param key Name of the shared preference
 * @param values [Set] of values which get encrypted before getting persisted
 * @param keyChain [Kryptonite] wrapper through which the key gets encrypted and persisted
 * @param valueChain [Kryptonite] wrapper through which the value of the preference gets encrypted and persisted
 * @param codec [Codec] responsible for transcoding the type from [ByteArray] to [String] and vice-versa
 *
 * @return The [SharedPreferences.Editor] for chaining
 */
fun SharedPreferences.Editor.putEncryptedStringSet(
    key: String,
    values: Set<String>?,
    keyChain: Kryptonite,
    valueChain: Kryptonite,
    codec: Codec<String>
): SharedPreferences.Editor = putStringSet(
    key.encryptWithCodec(keyChain, codec),
    values?.map { e -> e.encryptWithCodec(valueChain, codec) }?.toSet()
)

/**
 * Retrieve all values from the preferences. Note that you <b>must not</b> modify the collection returned
 * in this map, and you must not modify any of the <code>Set</code> instances returned by the map.
 *
 * The map will consist of both the keys and values of the preferences decrypted with given [keyChain] and
 * [valueChain], respectively. Entries that cannot be decrypted or decoded are skipped.
 *
 * @param keyChain [Kryptonite] wrapper through which the keys get decrypted
 * @param valueChain [Kryptonite] wrapper through which the value of the preference gets decrypted
 * @param codec [Codec] responsible for transcoding the type from [ByteArray] to [String] and vice-versa
 * @param filterOutKeys Predicate on the stored key; entries for which it returns `true` are left out
 * @return Returns a [Map] of the preferences for which [filterOutKeys] returns <code>false</code>, with
 * keys decrypted with [keyChain] and values decrypted with [valueChain]
 * @throws IllegalArgumentException thrown when a preference value is neither a [String] nor a [Set]
 */
fun SharedPreferences.decryptAll(
    keyChain: Kryptonite,
    valueChain: Kryptonite,
    codec: Codec<String>,
    filterOutKeys: (key: String) -> Boolean
): Map<String, Any?> = all
    .filterNot { entry -> filterOutKeys(entry.key) }
    .mapNotNull { entry ->
        try {
            // The key is decrypted before the value is looked at, so an entry written with another
            // key chain or codec is dropped as a whole, key and value together.
            val key = entry.key.decryptWithCodec(keyChain, codec)
            // Only String and Set values are handled, the two shapes putEncryptedString and
            // putEncryptedStringSet write. Set elements are decrypted one by one, and null
            // elements stay null. Any other stored type, such as a plain Int, throws
            // IllegalArgumentException.
            // The pair goes to toMap, so if two stored keys decrypt to the same name, the later
            // one wins.
            when (val value = entry.value) {
                is String -> key to value.decryptWithCodec(valueChain, codec)
                is Set<*> -> key to value.map { (it as String?)?.decryptWithCodec(valueChain, codec) }
                    .toSet()
                else -> throw IllegalArgumentException("Unsupported type")
            }
        } catch (e: Exception) {
            // Only these three failures mean the entry cannot be read with this key chain or
            // codec, and the entry is skipped by returning null. Everything else is rethrown,
            // including the unsupported type above, so one such entry makes the whole call fail.
            when (e) {
                is NoKeyProviderException, is FormatUnsupportedException, is CodecException -> null
                else -> throw e
            }
        }
    }
    .toMap()

/**
 * Checks whether the preferences contains a preference with given [key].
 *
 * The preference [key] will be encrypted with given [keyChain]
 *
 * @param key The name of the preference to check
 * @param keyChain [Kryptonite] wrapper through which the key gets encrypted
 * @param codec [Codec] responsible for transcoding the type from [ByteArray] to [String] and vice-versa
 * @return Returns `true` if the preference exists in the preferences, otherwise returns `false`.
 */
fun SharedPreferences.contains(
    key: String,
    keyChain: Kryptonite,
    codec: Codec<String>
): Boolean = contains(key.encryptWithCodec(keyChain, codec))

/**
 * Removes the preference with given [key]. Does nothing if there is no preference with given [key].
 *
 * @param key The name of the preference to remove
 * @param keyChain [Kryptonite] wrapper through which the key gets encrypted
 * @param codec [Codec] responsible for transcoding the type from [ByteArray] to [String] and vice-versa
 * @return Returns the [SharedPreferences.Editor] for chaining.
 */
fun SharedPreferences.Editor.remove(
    key: String,
    keyChain: Kryptonite,
    codec: Codec<String>
): SharedPreferences.Editor? = remove(key.encryptWithCodec(keyChain, codec))

/**
 * Secures the [SharedPreferences] with given [Kryptonite].
 *
 * @param kryptonite Singular key chain used for encrypting both the keys and the values of the preferences
 * @param codec [Codec] used for encoding and decoding [String] to [ByteArray] and vice versa,
 * or [Base64Codec] by default. Key Codec implementation should output a valid and safe string for the storage
 * @return Secure [SharedPreferences]
 */
fun SharedPreferences.secureWith(kryptonite: Kryptonite, codec: Codec<String> = Base64Codec()): SharedPreferences {
    // Reads only find data written with the same kryptonite and codec. Every key is looked up by
    // its encrypted and encoded form, so lookups rely on the same key always turning into the same
    // stored string.
    return SecureSharedPreferences(this, kryptonite, codec)
}

/**
 * Secures the [SharedPreferences] with given [Kryptonite] to be configured with [block] and optionally [codec].
 *
 * @param block Kryptonite configuration block
 * @param codec [Codec] used for encoding and decoding [String] to [ByteArray] and vice versa,
 * or [Base64Codec] by default. Key Codec implementation should output a valid and safe string for the storage
 * @return Secure [SharedPreferences]
 */
fun SharedPreferences.secureWith(
    codec: Codec<String> = Base64Codec(),
    block: KryptoniteBuilder.() -> Unit
): SharedPreferences {
    // A fresh builder is made on every call, so each call yields its own Kryptonite instance.
    val builder = KryptoniteBuilder()
    // All configuration has to happen inside block, because build runs right after it returns and
    // nothing changes the builder later.
    block(builder)
    // As in the other overload, the built instance serves as both key chain and value chain.
    return SecureSharedPreferences(this, builder.build(), codec)
}
