/*
 * Gson model for the root object of a backup document; each of the four lists is nullable, so
 * readers must null-check it.
 */
package app.backup2

import com.google.gson.annotations.SerializedName

data class BackupData(
    @SerializedName("favoritas")
    val favoritas: List<Favorite>?,
    @SerializedName("trayectos")
    val trayectos: List<Journey>?,
    @SerializedName("tarjetas")
    val tarjetas: List<Card>?,
    @SerializedName("avisos")
    val avisos: List<Notice>?
)
