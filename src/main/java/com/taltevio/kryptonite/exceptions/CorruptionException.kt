package com.taltevio.kryptonite.exceptions

import com.taltevio.kryptonite.KeyId

/**
 * The key named by [meta] can no longer be used.
 */
class CorruptionException(
    val meta: KeyId,
    cause: Throwable
) : RuntimeException("Key ${meta.value} is corrupted", cause)
