/*
 * Keeps one RSA key pair in the Android Keystore under the subclass's alias and uses it to encrypt
 * and decrypt Base64 text. Call ensureKeyPair before the first encrypt or decrypt; it generates a
 * pair only when the private key or its certificate is missing. The key getters return null on any
 * failure, and encrypt and decrypt then throw a RuntimeException. Each operation reloads the
 * keystore and builds a fresh Cipher, so no cipher state is shared between calls.
 */
package crypto

import kotlin.text.Charsets

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.spec.RSAKeyGenParameterSpec

import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException

abstract class KeystoreCipher {
    private interface CipherConfig {

        companion object CipherConstants {
            private val PROVIDER = "AndroidKeyStore"
            private val NO_PADDING = "NONE"
            private val ALGORITHM = "RSA"
            private val PADDING = "PKCS1Padding"

            val provider: String
                get() = PROVIDER

            val noPadding: String
                get() = NO_PADDING

            val algorithm: String
                get() = ALGORITHM

            val padding: String
                get() = PADDING
        }
    }

    /**
     * Every lookup and generation uses this alias, so it must stay stable for stored keys to be
     * found again.
     */
    abstract val alias: String

    private fun generateKeyPair() {
        try {
            val kpg = KeyPairGenerator.getInstance("RSA", CipherConfig.provider)
            // The key is a 2048-bit modulus with public exponent F4 (65537). Its allowed PKCS1
            // encryption padding matches the padding in the transformation built by the cipher
            // getter.
            val parameter = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN
            )
                .setAlgorithmParameterSpec(
                    RSAKeyGenParameterSpec(
                        2048,
                        RSAKeyGenParameterSpec.F4
                    )
                )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setDigests(
                    KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA384,
                    KeyProperties.DIGEST_SHA512
                ).build()
            kpg.initialize(parameter)
            kpg.generateKeyPair()
        } catch (e: NoSuchProviderException) {
            // Checked generation failures are rethrown unchecked, so callers of ensureKeyPair see
            // them as RuntimeException.
            throw RuntimeException(e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        }

    }

    private val isKeyPairPresent: Boolean
        get() {
            return try {
                val keyStore = loadKeyStore()
                val privateKey = keyStore.getKey(alias, null) as PrivateKey?
                var publicKey: PublicKey? = null
                if (privateKey != null) {
                    val publicCertificate = keyStore.getCertificate(alias)
                    if (publicCertificate != null) {
                        publicKey = publicCertificate.publicKey
                    }
                }
                // This is true only when both the private key and the certificate's public key
                // exist; if only one is present, ensureKeyPair generates a new pair.
                privateKey != null && publicKey != null
            } catch (e: Exception) {
                throw RuntimeException(e)
            }

        }

    // Transformation "RSA/NONE/PKCS1Padding"
    private val cipher: Cipher
        @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class)
        get() {
            val cipher = String.format(
                "%s/%s/%s",
                CipherConfig.algorithm,
                CipherConfig.noPadding,
                CipherConfig.padding
            )
            return Cipher.getInstance(cipher)
        }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    private fun loadKeyStore(): KeyStore {
        val keyStore = KeyStore.getInstance(CipherConfig.provider)
        // The Android Keystore must be loaded before use; the null parameter supplies no stream or
        // password.
        keyStore.load(null)
        return keyStore
    }

    private val privateKey: PrivateKey?
        get() = try {
            val key = loadKeyStore().getKey(alias, null)
            // The as? cast turns a missing or non-private key entry into null, as it does any
            // exception above.
            key as? PrivateKey
        } catch (e: Exception) {
            null
        }

    private val publicKey: PublicKey?
        get() = try {
            // The public key is read from the certificate stored with the pair, not from a key
            // entry.
            val privateKeyEntry = loadKeyStore().getCertificate(alias)
            privateKeyEntry?.publicKey
        } catch (e: Exception) {
            null
        }

    fun decrypt(cipherText: String?): String {
        try {
            val privateKey = privateKey
                ?: throw RuntimeException("Private keyEntry is null")
            val cipher = cipher
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            // Expects Base64 without line breaks, as encryptWith produces, and reads the decrypted
            // bytes back as UTF-8.
            val bytes = Base64.decode(cipherText, Base64.NO_WRAP)
            val decodedBytes = cipher.doFinal(bytes)
            return String(decodedBytes, Charsets.UTF_8)
        } catch (e: RuntimeException) {
            // RuntimeExceptions, including the null-key one, pass through unchanged; checked
            // crypto errors are wrapped below.
            throw e
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

    }

    fun encryptWithStoredKey(plainText: String): String {
        return encryptWith(plainText, publicKey)
    }

    /**
     * Accepts any RSA public key, so text can be encrypted for a key held elsewhere; a null key
     * throws. With PKCS1 padding and a 2048-bit key, the UTF-8 plaintext is limited to 245 bytes
     * (256 minus 11). The random padding makes the output differ on each call.
     */
    fun encryptWith(plainText: String, publicKey: PublicKey?): String {
        try {
            if (publicKey == null) {
                throw RuntimeException("PublicKey is null")
            }
            val cipher = cipher
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)

            val bytes = plainText.toByteArray(Charsets.UTF_8)
            val encodedBytes = cipher.doFinal(bytes)
            return Base64.encodeToString(encodedBytes, Base64.NO_WRAP)
        } catch (e: RuntimeException) {
            throw e
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

    }

    @Throws(NoSuchProviderException::class, NoSuchAlgorithmException::class, InvalidAlgorithmParameterException::class)
    fun ensureKeyPair() {
        // Repeated calls leave an existing complete pair in place, so they never replace working
        // keys.
        if (!isKeyPairPresent) {
            generateKeyPair()
        }
    }

    fun hasKeyPair(): Boolean = isKeyPairPresent
}
