package com.taltevio.kryptonite.tink.algorithms

/**
 * BytesHolder
 *
 * @property bytes the bytes holder
 */
@JvmInline
public value class KeysetHandleBytes(
    public val bytes: ByteArray
)
