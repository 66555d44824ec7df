package es.beldevo.emt.model

import u0.c_2

class Registros {

    @c_2("Registro")
    var estacionBicicletas: List<EstacionBicicletas>? = null

    /**
     * Does nothing when the list is null; otherwise calls parseCoordenadas on each station.
     */
    fun refreshStations() {
        estacionBicicletas?.forEach {
            bicicletas -> bicicletas.parseCoordenadas()
        }
    }

}
