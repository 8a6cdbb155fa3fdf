package com.taltevio.kryptonite.shared.preferences.codec

import com.taltevio.kryptonite.Codec
import com.taltevio.kryptonite.android.ext.decodeFromBase64
import com.taltevio.kryptonite.android.ext.encodeToBase64

/**
 * Internal [Codec] implementation.
 *
 * The codec is responsible for encoding the result of the encryption to [String]
 * from [ByteArray] and vice-versa, using Base64.
 *
 * Only the codec being used to write can ensure to read the correct data.
 *
 * You can customize the encoding and decoding of the final [String] keys used in your [SharedPreferences].
 * You can do this by using [secureWith] and passing a custom [Codec].
 */
internal class Base64Codec : Codec<String> {

    /**
     * Encodes the given bytes to a Base64 string.
     *
     * @param bytes [ByteArray] input to be encoded to string
     *
     * @return Encoded string version of the [ByteArray] provided to the codec
     */
    override fun decode(bytes: ByteArray) = bytes.encodeToBase64()

    /**
     * Decodes the given Base64 string to bytes.
     *
     * @param input [String] input to be decoded to [ByteArray]
     *
     * @return Decoded [ByteArray] string
     *
     * @throws CodecException thrown when provided [input] is an invalid string
     */
    @Throws(CodecException::class)
    override fun encode(input: String) = try {
        // Here encode is the reading direction: it turns a stored Base64 string back into the
        // encrypted bytes, while decode produces the string that gets stored.
        input.decodeFromBase64()
    } catch (oops: IllegalArgumentException) {
        // Malformed Base64 is rethrown as CodecException so decryptAll skips the entry instead of
        // failing.
        throw CodecException("$this used for decoding from Base64 to ByteArray is not a valid codec", oops)
    }
}
