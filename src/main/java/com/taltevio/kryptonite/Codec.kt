package com.taltevio.kryptonite

/**
 * Turns values of type [T] into bytes and back.
 */
interface Codec<T> {
    fun encode(input: T): ByteArray

    fun decode(bytes: ByteArray): T
}
