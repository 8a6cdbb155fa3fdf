package com.taltevio.kryptonite

/**
 * Provides the keys an algorithm works with.
 */
interface KeyProvider<T> {

    /**
     * @param id the id read from a ciphertext's header, or `null` to ask for the provider's own key
     */
    fun provide(id: KeyId?): KeyInfo<T>
}
