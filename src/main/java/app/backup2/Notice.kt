/*
 * Gson model of a notice entry keyed by its id, with nullable read and accepted flags.
 */
package app.backup2

import com.google.gson.annotations.SerializedName

data class Notice(
    @SerializedName("id")
    val id: Long,
    @SerializedName("leido")
    val read: Boolean?,
    @SerializedName("aceptado")
    val accepted: Boolean?
)
