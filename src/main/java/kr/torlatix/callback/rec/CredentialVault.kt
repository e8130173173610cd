/*
 * Encrypts and decrypts strings through a Tink AEAD primitive that is built lazily and cached.
 * Results are returned as Base64 text, and any failure gives null.
 */
package kr.torlatix.callback.rec

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * Encrypts strings with Google Tink AEAD (AES256-GCM). The Tink keyset is kept in
 * shared preferences, wrapped by an Android Keystore master key.
 */
object CredentialVault {
    /**
     * Text encrypted earlier decrypts only with the keyset these names locate.
     */
    private const val KEYSET_NAME = "rec_vault_keyset"
    private const val PREF_FILE = "rec_vault_pref"
    private const val MASTER_URI = "android-keystore://rec_vault_master_key"

    /**
     * Volatile, so the unlocked read at the start of aead sees a fully built primitive.
     */
    @Volatile private var cached: Aead? = null

    @Throws(IOException::class, GeneralSecurityException::class)
    private fun aead(ctx: Context): Aead {
        cached?.let { return it }
        // Re-reading inside the lock means concurrent first calls build only one primitive.
        return synchronized(this) {
            cached ?: run {
                // The AEAD types must be registered before the keyset is built; the application
                // context is passed so no activity is held.
                AeadConfig.register()
                AndroidKeysetManager.Builder()
                    .withSharedPref(ctx.applicationContext, KEYSET_NAME, PREF_FILE)
                    .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                    .withMasterKeyUri(MASTER_URI)
                    .build()
                    .keysetHandle
                    .getPrimitive(Aead::class.java)
                    .also { cached = it }
            }
        }
    }

    /**
     * Any failure, including Keystore errors, returns null rather than throwing.
     */
    fun encrypt(ctx: Context, plain: String): String? = runCatching {
        // Uses empty associated data, which decrypt must supply in the same way.
        val ciphertext = aead(ctx).encrypt(plain.toByteArray(Charsets.UTF_8), ByteArray(0))
        Base64.encodeToString(ciphertext, Base64.NO_WRAP)
    }.getOrNull()

    fun decrypt(ctx: Context, cipher: String?): String? {
        // Null, empty or whitespace input returns null without touching the Keystore.
        if (cipher.isNullOrBlank()) return null
        return runCatching {
            // A wrong key or altered text makes decrypt throw, which becomes null.
            String(aead(ctx).decrypt(Base64.decode(cipher, Base64.NO_WRAP), ByteArray(0)), Charsets.UTF_8)
        }.getOrNull()
    }
}
