/*
 * Wraps one plain Robolectric preferences file with secureWith and checks, by reading the plain
 * file, what is really stored: transformed keys and values plus two keyset entries. It covers
 * every putter and getter, contains, remove, clear, getAll, listeners, a chain from another
 * passphrase, and a keyset that decrypts but no longer parses.
 */
package com.taltevio.kryptonite.shared.preferences

import android.content.Context
import android.content.SharedPreferences
import com.taltevio.kryptonite.derivedChain
import com.taltevio.kryptonite.android.ext.encodeToBase64
import com.taltevio.kryptonite.exceptions.CorruptionException
import com.taltevio.kryptonite.shared.preferences.ext.secureWith
import com.taltevio.kryptonite.tink.algorithms.AesGcmNoPaddingAlgorithm
import com.taltevio.kryptonite.tink.key.provider.AesGcmKeyDerivation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.GeneralSecurityException

@RunWith(RobolectricTestRunner::class)
class SecureSharedPreferencesTest {

    private val plain: SharedPreferences =
        RuntimeEnvironment.getApplication().getSharedPreferences("secure", Context.MODE_PRIVATE)

    private fun secure(passphrase: String = "passphrase") = plain.secureWith(derivedChain(passphrase))

    private val keysets = setOf(DETERMINISTIC_AES_KEY_PREFS_KEY, AES_KEY_PREFS_KEY)

    @Test
    fun editorWritesEveryTypeAndGettersReadThemBack() {
        val prefs = plain.secureWith {
            cryptography {
                algorithms {
                    add(AesGcmNoPaddingAlgorithm("callers".toByteArray())) {
                        provideKey { from(AesGcmKeyDerivation("master", "passphrase", "salt")) }
                    }
                }
            }
        }
        assertTrue(
            prefs.edit().putString("string", "text").putStringSet("set", mutableSetOf("a", "b"))
                .putInt("int", 7).commit()
        )
        // Written with apply, not commit; the getters below expect to see these values at once.
        prefs.edit().putLong("long", 1L shl 40).putFloat("float", 1.5f).putBoolean("boolean", true).apply()

        assertEquals("text", prefs.getString("string", null))
        assertEquals(setOf("a", "b"), prefs.getStringSet("set", null))
        assertEquals(7, prefs.getInt("int", 0))
        assertEquals(1L shl 40, prefs.getLong("long", 0))
        assertEquals(1.5f, prefs.getFloat("float", 0f))
        assertTrue(prefs.getBoolean("boolean", false))
        // Absent keys give back the caller's default.
        assertEquals("default", prefs.getString("absent", "default"))
        assertEquals(3, prefs.getInt("absent", 3))

        val stored = plain.all
        // Six values written plus the two keyset entries: 6 + 2 = 8.
        assertEquals(8, stored.size)
        assertTrue(stored.keys.containsAll(keysets))
        val names = setOf("string", "set", "int", "long", "float", "boolean")
        // Neither the names nor the plain values may appear, so keys and values are both stored
        // transformed.
        assertTrue(stored.keys.none { it in names })
        assertTrue(stored.values.none { it == "text" || it == "7" || it == setOf("a", "b") })
    }

    @Test
    fun containsRemoveAndClear() {
        val prefs = secure()
        prefs.edit().putString("a", "1").putString("b", "2").commit()

        prefs.edit().remove("a").commit()
        assertFalse(prefs.contains("a"))
        assertTrue(prefs.contains("b"))

        prefs.edit().clear().commit()
        // clear removes the keysets as well, so nothing at all is left in the file.
        assertTrue(plain.all.isEmpty())
        prefs.edit().putString("c", "3").commit()
        assertEquals("3", prefs.getString("c", null))
        // The put after clear stores fresh keyset entries beside its value.
        assertTrue(plain.all.keys.containsAll(keysets))
    }

    @Test
    fun getAllGivesPlainEntriesAndSkipsForeignOnes() {
        val prefs = secure()
        prefs.edit().putString("name", "value").putStringSet("set", mutableSetOf("x")).commit()
        // Written straight to plain, so it is not in the secured form.
        plain.edit().putString("plain key!", "plain value").commit()

        // getAll gives decrypted names and values, leaving out the foreign entry and the keyset
        // entries.
        assertEquals(mapOf("name" to "value", "set" to setOf("x")), prefs.all)
    }

    @Test
    fun listenerGetsThePlainKeyUntilUnregistered() {
        val prefs = secure()
        val changed = mutableListOf<String?>()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> changed += key }

        prefs.registerOnSharedPreferenceChangeListener(listener)
        prefs.edit().putString("second", "2").commit()
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        prefs.edit().putString("third", "3").commit()

        // Only the plain key of the write made while registered arrives.
        assertEquals(listOf<String?>("second"), changed)
    }

    @Test
    fun anotherCallersChainDoesNotReadTheValues() {
        secure("passphrase").edit().putString("name", "value").commit()

        // The test expects a GeneralSecurityException here rather than a CorruptionException.
        assertThrows(GeneralSecurityException::class.java) { secure("another").getString("name", null) }
    }

    @Test
    fun keysetThatNoLongerParsesClearsThePreferences() {
        val prefs = secure()
        prefs.edit().putString("name", "value").commit()
        // Encrypted by the same chain and Base64-encoded, the form stored keysets have, so
        // decrypting succeeds and only parsing the bytes as a keyset fails.
        val notAKeyset = derivedChain("passphrase").encrypt("not a keyset".toByteArray()).encodeToBase64()
        plain.edit().putString(DETERMINISTIC_AES_KEY_PREFS_KEY, notAKeyset).commit()

        assertThrows(CorruptionException::class.java) { prefs.getString("name", null) }
        // The test expects the whole file emptied, keysets and values alike, by the time the
        // exception arrives.
        assertTrue(plain.all.isEmpty())

        // New keysets are made on the next write, so the old value is lost but writing works
        // again.
        prefs.edit().putString("name", "again").commit()
        assertEquals("again", prefs.getString("name", null))
    }
}
