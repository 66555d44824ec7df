/*
 * Gson model of a saved journey entry: the line and direction are required, while the origin and
 * destination stop codes and the last-used date, kept as a plain string, are nullable.
 */
package app.backup2

import com.google.gson.annotations.SerializedName

data class Journey(
    @SerializedName("alias")
    val alias: String,
    @SerializedName("idLinea")
    val busLine: Long,
    @SerializedName("sentido")
    val direction: Int,
    @SerializedName("codParadaOrigen")
    val originBusStopCode: Long?,
    @SerializedName("codParadaDestino")
    val destinationBusStopCode: Long?,
    @SerializedName("fechaUltimoUso")
    val lastUsedDate: String?
)
