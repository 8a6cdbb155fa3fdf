package com.taltevio.kryptonite

/**
 * Names a key. It is written into the header of every ciphertext, so the key can be asked for again
 * when decrypting.
 */
@JvmInline
value class KeyId(val value: String)
