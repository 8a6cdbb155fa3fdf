package com.taltevio.kryptonite.shared.preferences.codec

/**
 * A stored string that a [com.taltevio.kryptonite.Codec] cannot turn back into bytes.
 */
class CodecException(message: String, cause: Throwable) : RuntimeException(message, cause)
