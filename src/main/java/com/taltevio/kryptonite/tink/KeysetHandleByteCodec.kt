/*
 * Passes keyset bytes through unchanged: encode returns the wrapped array itself and decode wraps
 * the given array without copying.
 */
package com.taltevio.kryptonite.tink

import com.taltevio.kryptonite.Codec
import com.taltevio.kryptonite.tink.algorithms.KeysetHandleBytes

internal class KeysetHandleByteCodec : Codec<KeysetHandleBytes> {
    override fun encode(input: KeysetHandleBytes): ByteArray = input.bytes

    override fun decode(bytes: ByteArray): KeysetHandleBytes = KeysetHandleBytes(bytes = bytes)
}
