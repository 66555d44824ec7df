/*
 * Gson model of a favourite entry; only the stop code is required, while the name and line code
 * are nullable.
 */
package app.backup2

import com.google.gson.annotations.SerializedName

data class Favorite(
    @SerializedName("nombre")
    val name: String?,
    @SerializedName("codParada")
    val busStopCode: Long,
    @SerializedName("codLinea")
    val lineCode: Long?
)
