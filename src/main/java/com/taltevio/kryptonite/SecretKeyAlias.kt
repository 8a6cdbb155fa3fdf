package com.taltevio.kryptonite

/**
 * The alias under which a secret key is held in a keystore; the key material itself never leaves it.
 */
@JvmInline
value class SecretKeyAlias(val alias: String)
