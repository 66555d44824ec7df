package app.login.model

import com.google.gson.annotations.SerializedName

// ============================
// Respuesta de login
// ============================
data class ResponseLogin(
    @SerializedName("email")
    private var email: String,
    @SerializedName("backUp")
    val backUpTimestamp: Long?
)
