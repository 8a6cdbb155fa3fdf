/*
 * Names an Int as a count of bytes, held unboxed where possible.
 */
package com.taltevio.kryptonite

@JvmInline
value class SizeInBytes(val value: Int)
