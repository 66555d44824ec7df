package datasource

import com.google.gson.annotations.SerializedName

/**
 * Answer of GET cipherKey: the Base64 AES key with which the app encrypts the user's password before
 * sending it (SymmetricCipher, AES/ECB/PKCS5Padding).
 */
class ResponseCipherKey {
    @SerializedName("key")
    var key: String? = null
        private set
}
