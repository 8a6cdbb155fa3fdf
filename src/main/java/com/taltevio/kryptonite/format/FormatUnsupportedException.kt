package com.taltevio.kryptonite.format

/**
 * The bytes were not written by a [com.taltevio.kryptonite.Kryptonite] chain.
 */
class FormatUnsupportedException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
