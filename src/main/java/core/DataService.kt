package core

import android.content.Context
import crypto.KeystoreCipher

/**
 * Cipher of the one-click payment reference (AbstractPaymentWebActivity): an RSA key pair kept in
 * the Android Keystore under an alias of this app. One RSA block holds far less than a whole
 * reference, so chunk encrypts it piece by piece and the pieces are stored in order; decrypt
 * (from KeystoreCipher) turns one stored piece back into its text.
 */
object DataService : KeystoreCipher() {

    override var alias: String = "oneclick"
        private set

    /**
     * Names the key after the app's package and creates the key pair on first use.
     */
    fun init(context: Context) {
        alias = context.packageName + ".oneclick"
        ensureKeyPair()
    }

    /**
     * Splits text into pieces of at most size characters and encrypts each one with the stored key.
     */
    fun chunk(text: String, size: Int): Array<String?>? {
        val pieces = text.chunked(size)
        return Array(pieces.size) { encryptWithStoredKey(pieces[it]) }
    }
}
