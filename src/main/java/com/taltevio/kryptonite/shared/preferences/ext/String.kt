package com.taltevio.kryptonite.shared.preferences.ext

import com.taltevio.kryptonite.Codec
import com.taltevio.kryptonite.Kryptonite

/**
 * Encrypts and encodes the current string using the provided [Kryptonite] for encryption and the [Codec] for encoding.
 *
 * @param kryptonite [Kryptonite] wrapper through which the string is encrypted
 * @param codec Codec for encoding the encrypted string to safe format for writing to the storage
 *
 * @return String encrypted and encoded with the provided [Codec]
 */
internal fun String.encryptWithCodec(kryptonite: Kryptonite, codec: Codec<String>): String =
    codec.decode(kryptonite.encrypt(encodeToByteArray()))

/**
 * Decodes the string using the provided [Codec] and decrypts it with the [Kryptonite].
 *
 * @param kryptonite [Kryptonite] wrapper through which the string is decrypted
 * @param codec Codec for decoding the stored string back to the encrypted bytes
 *
 * @return Decrypted string
 */
internal fun String.decryptWithCodec(kryptonite: Kryptonite, codec: Codec<String>): String =
    kryptonite.decrypt(codec.encode(this)).decodeToString()
