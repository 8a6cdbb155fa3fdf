package com.taltevio.kryptonite

/**
 * A key handed out by a [KeyProvider].
 *
 * @property meta the key's id
 * @property material the key itself, in the form its algorithm reads
 */
class KeyInfo<T>(id: KeyId, data: T) {
    val meta: KeyId = id

    val material: T = data
}
