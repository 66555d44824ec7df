package app.login.model

import u0.c_2

// ============================
// Respuesta de login
// ============================
data class ResponseLogin(
    @c_2("email")
    private var email: String,
    @c_2("backUp")
    val backUpTimestamp: Long?
)
