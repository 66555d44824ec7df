package auth

import com.google.gson.annotations.SerializedName

/**
 * Cuerpo de peticion para cambiar contraseña
 */
data class RequestChangePassword (
    @SerializedName("email") val email : String,
    @SerializedName("pwd") val password : String,
    @SerializedName("pwdNew") val newPassword : String
)
