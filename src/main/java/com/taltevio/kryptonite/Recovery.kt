package com.taltevio.kryptonite

import com.taltevio.kryptonite.exceptions.CorruptionException

/**
 * Called by a [Kryptonite] chain with every [CorruptionException] it meets, before the exception is
 * thrown on to the caller.
 */
interface Recovery {
    fun recover(exception: CorruptionException)
}
