package app.request

import com.google.gson.annotations.SerializedName

/**
 * DTO used to pre-register an account
 */

data class RequestPreRegisterDTO(@SerializedName("email") private val email: String, @SerializedName("pwd") private val pwd: String)
