package com.taltevio.kryptonite

import com.taltevio.kryptonite.exceptions.CorruptionException
import com.taltevio.kryptonite.exceptions.NoKeyProviderException
import com.taltevio.kryptonite.format.Header

/**
 * A chain of algorithms, each with its key provider, and of recoveries.
 *
 * Output starts with a header that names the algorithm and the key's id, so [decrypt] knows which
 * algorithm and key to use. A deterministic algorithm gives the same bytes for the same input.
 */
class Kryptonite internal constructor(
    private val recoveries: List<Recovery>,
    private val algorithms: List<AlgorithmEntry<*>>
) {

    /**
     * Encrypts with the first algorithm added, under the key its provider gives for a `null` id.
     */
    fun encrypt(bytes: ByteArray): ByteArray = recovering {
        val entry = algorithms.firstOrNull() ?: throw NoKeyProviderException("No algorithm was added")
        entry.encrypt(bytes)
    }

    /**
     * @throws com.taltevio.kryptonite.format.FormatUnsupportedException when the bytes have no header
     * @throws NoKeyProviderException when the header names an algorithm this chain holds no key for
     */
    fun decrypt(bytes: ByteArray): ByteArray = recovering {
        val (header, payload) = Header.read(bytes)
        val entry = algorithms.firstOrNull { it.name == header.algorithm }
            ?: throw NoKeyProviderException("No algorithm ${header.algorithm} in this chain")
        entry.decrypt(KeyId(header.keyId), payload)
    }

    /**
     * A builder holding this chain's recoveries and algorithms, to which more can be added.
     */
    fun newBuilder(): KryptoniteBuilder = KryptoniteBuilder(recoveries, algorithms)

    /**
     * Each recovery sees the exception in order before it is thrown on.
     */
    private inline fun recovering(block: () -> ByteArray): ByteArray = try {
        block()
    } catch (exception: CorruptionException) {
        recoveries.forEach { it.recover(exception) }
        throw exception
    }
}

/**
 * Builds a [Kryptonite] configured by [block].
 */
fun Kryptonite(block: KryptoniteBuilder.() -> Unit): Kryptonite = KryptoniteBuilder().apply(block).build()
