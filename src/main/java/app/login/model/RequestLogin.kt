package app.login.model

import com.google.gson.annotations.SerializedName

// ============================
// Pedir login
// ============================
data class RequestLogin(
    @SerializedName("email")
    private var email: String,
    @SerializedName("pwd")
    private var password: String
)
