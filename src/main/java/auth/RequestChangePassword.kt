package auth

import u0.SerializedName

/**
 * Cuerpo de peticion para cambiar contraseña
 */
data class RequestChangePassword (
    @SerializedName("email") val email : String,
    @SerializedName("pwd") val password : String,
    @SerializedName("pwdNew") val newPassword : String
)
