/*
 * Wraps the station list found under the JSON key Registro.
 */
package es.beldevo.emt.model

import com.google.gson.annotations.SerializedName

class Registros {

    @SerializedName("Registro")
    var estacionBicicletas: List<EstacionBicicletas>? = null

    /**
     * Does nothing when the list is null; otherwise it runs parseCoordenadas on each station in
     * turn.
     */
    fun refreshStations() {
        estacionBicicletas?.forEach {
            bicicletas -> bicicletas.parseCoordenadas()
        }
    }

}
