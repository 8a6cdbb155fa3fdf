package com.taltevio.kryptonite.android.ext

import android.util.Base64

fun ByteArray.encodeToBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

/**
 * @throws IllegalArgumentException when the string is not valid Base64
 */
fun String.decodeFromBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)
