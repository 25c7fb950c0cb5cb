/*
 * Stores one API key in shared preferences, encrypted with AES-GCM under a key held in the Android
 * Keystore. setApiKey encrypts the key and saves the ciphertext together with its IV. apiKey reads
 * both back and decrypts them, and secretKey creates the keystore key on first use. Only the
 * ciphertext and IV go into preferences.
 */
package io.torvoza.app.data.settings

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AiCredentialStore(context: Context) {
    private val preferences = context.getSharedPreferences("torvoza_ai_credentials", Context.MODE_PRIVATE)

    /**
     * Decrypts the stored value rather than only checking that it is present, so a value that
     * can't be decrypted counts as absent.
     */
    fun hasApiKey(): Boolean = preferences.contains(KEY_CIPHERTEXT) && apiKey() != null

    fun apiKey(): String? =
        runCatching {
            val ciphertext = preferences.getString(KEY_CIPHERTEXT, null) ?: return null
            val iv = preferences.getString(KEY_IV, null) ?: return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // Uses a 128-bit authentication tag; any failure, such as a missing keystore key or
            // altered ciphertext, is caught and gives null.
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
            )
            String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), Charsets.UTF_8)
        }.getOrNull()?.takeUnless { it.isBlank() }

    fun setApiKey(value: String?) {
        // Clearing both entries makes apiKey() return null afterwards.
        if (value.isNullOrBlank()) {
            preferences.edit {
                remove(KEY_CIPHERTEXT)
                remove(KEY_IV)
            }
            return
        }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher generates one; it is read back from cipher.iv and must be
        // saved with the ciphertext, or decryption fails.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val ciphertext = cipher.doFinal(value.trim().toByteArray(Charsets.UTF_8))
        preferences.edit {
            putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
        }
    }

    // Reuses the Android Keystore key or creates it on first use.
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    private companion object {
        const val KEY_ALIAS = "torvoza.ai.api-key.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_CIPHERTEXT = "ciphertext"
        const val KEY_IV = "iv"
    }
}
