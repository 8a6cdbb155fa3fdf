/*
 * A caller's part: secures SharedPreferences from the application context with a passphrase,
 * writes a few values, reads them back and prints them beside what the underlying preferences hold.
 * Robolectric is its Android host, so it runs as a test class:
 * mvn -q test -Dtest=SecurePreferencesExample
 */
package example

import android.content.Context
import com.taltevio.kryptonite.shared.preferences.ext.secureWith
import com.taltevio.kryptonite.tink.algorithms.AesGcmNoPaddingAlgorithm
import com.taltevio.kryptonite.tink.key.provider.AesGcmKeyDerivation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecurePreferencesExample {

    @Test
    fun run() {
        val plain = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)

        val secure = plain.secureWith {
            cryptography {
                algorithms {
                    add(AesGcmNoPaddingAlgorithm("my-app".toByteArray())) {
                        provideKey { from(AesGcmKeyDerivation("master", "correct horse battery staple", "my-salt")) }
                    }
                }
            }
        }

        secure.edit()
            .putString("user", "ada")
            .putInt("launches", 3)
            .putBoolean("dark mode", true)
            .putStringSet("tags", mutableSetOf("admin", "beta"))
            .commit()

        println("Read back through secureWith:")
        println("  user = ${secure.getString("user", null)}")
        println("  launches = ${secure.getInt("launches", 0)}")
        println("  dark mode = ${secure.getBoolean("dark mode", false)}")
        println("  tags = ${secure.getStringSet("tags", null)}")
        println("Held by the underlying preferences:")
        plain.all.forEach { (key, value) -> println("  …${key.takeLast(28)} = …${value.toString().takeLast(28)}") }
    }
}
