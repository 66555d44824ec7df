/*
 * Gson model of one card entry in a backup; all three fields are non-null strings.
 */
package app.backup2

import com.google.gson.annotations.SerializedName

data class Card(
    @SerializedName("nombre")
    val name: String,
    @SerializedName("tarjeta")
    val cardNumber: String,
    @SerializedName("tipo")
    val type: String
)
