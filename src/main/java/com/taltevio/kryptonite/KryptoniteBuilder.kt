/*
 * Collects recoveries and algorithm entries in two lists, which the DSL's inner classes append to,
 * and snapshots them into a Kryptonite. Order matters: encrypt uses the first entry, and decrypt
 * picks the first whose class name matches the header, so a second entry of the same algorithm
 * class is never reached. An entry needs provideKey before use, or its calls throw
 * NoKeyProviderException.
 */
package com.taltevio.kryptonite

import com.taltevio.kryptonite.algorithms.Algorithm
import com.taltevio.kryptonite.exceptions.NoKeyProviderException
import com.taltevio.kryptonite.format.Header

/**
 * Configures a [Kryptonite]:
 * `recoveries { add(recovery) }` and
 * `cryptography { algorithms { add(algorithm) { provideKey { from(keyProvider) } } } }`.
 */
class KryptoniteBuilder internal constructor(
    recoveries: List<Recovery>,
    algorithms: List<AlgorithmEntry<*>>
) {
    /**
     * Copied, so a builder from newBuilder never adds to the chain it came from.
     */
    private val recoveries = recoveries.toMutableList()

    private val algorithms = algorithms.toMutableList()

    constructor() : this(emptyList(), emptyList())

    fun addRecovery(recovery: Recovery): KryptoniteBuilder = apply { recoveries += recovery }

    fun recoveries(block: Recoveries.() -> Unit) {
        Recoveries().block()
    }

    fun cryptography(block: Cryptography.() -> Unit) {
        Cryptography().block()
    }

    /**
     * toList snapshots both lists; later additions to this builder leave the built chain
     * unchanged.
     */
    fun build(): Kryptonite = Kryptonite(recoveries.toList(), algorithms.toList())

    inner class Recoveries {
        fun add(recovery: Recovery) {
            addRecovery(recovery)
        }
    }

    inner class Cryptography {
        fun algorithms(block: Algorithms.() -> Unit) {
            Algorithms().block()
        }
    }

    inner class Algorithms {
        fun <T> add(algorithm: Algorithm<T>, block: AlgorithmEntry<T>.() -> Unit = {}) {
            algorithms += AlgorithmEntry(algorithm).apply(block)
        }
    }
}

/**
 * An algorithm of a chain together with the provider of its keys.
 */
class AlgorithmEntry<T> internal constructor(private val algorithm: Algorithm<T>) {

    /**
     * The name written into the header.
     */
    internal val name: String = algorithm.javaClass.name

    private var keyProvider: KeyProvider<T>? = null

    fun provideKey(block: KeySource.() -> Unit) {
        KeySource().block()
    }

    internal fun encrypt(bytes: ByteArray): ByteArray {
        // A null id asks for the provider's own key, whose id the header records for decrypt.
        val keyInfo = requireKeyProvider().provide(null)
        return Header(name, keyInfo.meta.value).writeBefore(algorithm.encrypt(keyInfo, bytes))
    }

    internal fun decrypt(id: KeyId, payload: ByteArray): ByteArray =
        algorithm.decrypt(requireKeyProvider().provide(id), payload)

    private fun requireKeyProvider(): KeyProvider<T> =
        keyProvider ?: throw NoKeyProviderException("No key provider for $name")

    inner class KeySource {
        // Replaces any earlier provider; the last call wins.
        fun from(provider: KeyProvider<T>) {
            keyProvider = provider
        }
    }
}
