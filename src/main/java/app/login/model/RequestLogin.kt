package app.login.model

import u0.c_2

// ============================
// Pedir login
// ============================
data class RequestLogin(
    @c_2("email")
    private var email: String,
    @c_2("pwd")
    private var password: String
)
