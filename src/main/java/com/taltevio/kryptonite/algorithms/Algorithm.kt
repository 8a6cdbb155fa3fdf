package com.taltevio.kryptonite.algorithms

import com.taltevio.kryptonite.KeyInfo

/**
 * An encryption algorithm working with keys of type [T].
 */
interface Algorithm<T> {
    fun encrypt(keyInfo: KeyInfo<T>, plainText: ByteArray): ByteArray

    fun decrypt(keyInfo: KeyInfo<T>, ciphertext: ByteArray): ByteArray
}
