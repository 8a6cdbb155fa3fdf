package com.taltevio.kryptonite.shared.preferences.recoveries

import android.content.SharedPreferences
import com.taltevio.kryptonite.Codec
import com.taltevio.kryptonite.Recovery
import com.taltevio.kryptonite.exceptions.CorruptionException

/**
 * Clears the preferences, keysets included, once a key is corrupted, so the next use starts over
 * with new keysets. The data encrypted under the old keys is lost.
 */
class ClearPrefs(
    private val sharedPreferences: SharedPreferences,
    private val codec: Codec<String>
) : Recovery {

    override fun recover(exception: CorruptionException) {
        sharedPreferences.edit().clear().commit()
    }
}
