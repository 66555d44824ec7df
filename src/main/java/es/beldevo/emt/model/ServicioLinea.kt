/*
 * The departure times of one line for the outbound and return directions, read from JSON.
 */
package es.beldevo.emt.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ServicioLinea {
    @Expose
    @SerializedName("codLinea")
    var codLinea: Int? = null
    @Expose
    @SerializedName("horasSalidaIda")
    var horasSalidaIda: List<Hora>? = null
    @Expose
    @SerializedName("horasSalidaVuelta")
    var horasSalidaVuelta: List<Hora>? = null
}
