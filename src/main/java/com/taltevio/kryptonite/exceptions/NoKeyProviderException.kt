package com.taltevio.kryptonite.exceptions

/**
 * The chain holds no algorithm with a key provider for the data.
 */
class NoKeyProviderException(message: String) : RuntimeException(message)
