/*
 * Encrypts strings with either DESede or AES/ECB/PKCS5Padding and returns the result as Base64
 * text. The algorithm is picked from the Algorithm enum through Builder. Each encrypt call decodes
 * the Base64 key, builds a key for the chosen algorithm, initialises a new Cipher for encryption
 * only, and encodes the output. The instance holds just the algorithm name and the enum's byte
 * array, which is used as the IV.
 */
package crypto

import kotlin.text.Charsets

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.DESedeKeySpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SymmetricCipher
private constructor (private var algorithm: String, private val iv: ByteArray?) {

    class Builder(private var algorithm: Algorithm) {

        fun build(): SymmetricCipher {
            // The enum's keyBytes become the iv constructor argument; for AES it is null and is
            // never read.
            return SymmetricCipher(algorithm.algorithmName, algorithm.keyBytes)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false
            other as Builder
            if (algorithm != other.algorithm) return false
            return true
        }

        override fun hashCode(): Int {
            return algorithm.hashCode()
        }

        override fun toString(): String {
            return "Builder(algorithm=$algorithm)"
        }
    }


    @Throws(Exception::class)
    private fun createCipher(secretKey: String): Cipher {
        val cipher = Cipher.getInstance(algorithm)

        // Only DESede receives the IV, because AES in ECB mode takes none.
        if (algorithm == Algorithm.DESede.algorithmName) {
            val ivParams = IvParameterSpec(iv)
            cipher.init(Cipher.ENCRYPT_MODE, createSecretKey(secretKey), ivParams)
        }

        if (algorithm == Algorithm.AES_ECB_PKCS5Padding.algorithmName) {
            cipher.init(Cipher.ENCRYPT_MODE, createSecretKey(secretKey))
        }

        return cipher
    }

    @Throws(Exception::class)
    private fun createSecretKey(secretKey: String): SecretKey {
        // Flag 0 is Base64.DEFAULT. DESedeKeySpec needs at least 24 decoded bytes, while AES
        // accepts 16, 24 or 32.
        val decodedKey = Base64.decode(secretKey, 0)
        var secretKeySpec: SecretKeySpec? = null

        if (algorithm == Algorithm.DESede.algorithmName) {
            secretKeySpec = SecretKeySpec(DESedeKeySpec(decodedKey).key, "DES")
        }

        if (algorithm == Algorithm.AES_ECB_PKCS5Padding.algorithmName) {
            secretKeySpec = SecretKeySpec(decodedKey, 0, decodedKey.size, "AES")
        }

        return secretKeySpec!!
    }

    @Throws(Exception::class)

    fun encrypt(message: String, secretKey: String): String {
        val cipher = createCipher(secretKey)

        // ISO-8859-1 maps each char to one byte, so characters above U+00FF are encoded as '?'
        // before encryption.
        val plainTextBytes = message.toByteArray(Charsets.ISO_8859_1)
        val buf = cipher.doFinal(plainTextBytes)
        val base64Bytes = Base64.encode(buf, Base64.NO_WRAP)
        return String(base64Bytes, Charsets.ISO_8859_1)
    }

    enum class Algorithm(
        val algorithmName: String,
        val keyBytes: ByteArray ?
    ) {

        DESede(
            algorithmName = "DESede",
            keyBytes = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
        ),

        AES_ECB_PKCS5Padding(
            algorithmName = "AES/ECB/PKCS5Padding",
            keyBytes = null
        )
    }
}
