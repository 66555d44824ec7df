package app.model

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Representa unas credenciales de la aplicación.
 */
class Credentials : Serializable {
    /**
     * Contraseña.
     *
     * @return `String`
     */
    @Expose
    @SerializedName("password")
    val password: String? = null
}
