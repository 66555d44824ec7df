package es.beldevo.emt.model

import u0.c_2

class EstacionBicicletas : AbstractBasePojo<Long>(), Comparable<EstacionBicicletas> {

    /**
     * Sorts by distance from the user, nearest first. Stations without a computed distance count
     * as 0.
     */
    override fun compareTo(another: EstacionBicicletas): Int {
        return distanciaDesdeElUsuario.compareTo(another.distanciaDesdeElUsuario)
    }

    @c_2("ID")
    private var id: Long? = null

    @c_2("ID_EXTERNO")
    var idExterno: String? = null

    @c_2("NOMBRE")
    var nombre: String? = null

    @c_2("NOMBRE_CIUDAD")
    var ciudad: String? = null

    @c_2("DIRECCION")
    var direccion: String? = null

    @c_2("ID_ESTADO")
    var idEstado: Int? = null

    @c_2("NOMBRE_ESTADO")
    var estado: String? = null

    @c_2("NUM_DERBIS")
    var numDerbis: Int? = null

    @c_2("NUM_LIBRES")
    var numLibres: Int? = null

    @c_2("NUM_OCUPADOS")
    var numOcupadas: Int? = null

    @c_2("COORDENADAS")
    var coordenadas: String? = null

    var latitud: Double? = null

    var longitud: Double? = null

    var distanciaDesdeElUsuario: Float = 0f

    /**
     * Throws NullPointerException when id was never set.
     */
    fun getId(): Long {
        return id!!
    }

    fun setId(id: Long?) {
        this.id = id
    }

    /**
     * Once that we load an EstacionBicicletas we need to parse the coordinate text into the latitud and longitud field.
     */
    fun parseCoordenadas() {

        // Expects "latitud,longitud": "40.41,-3.70" gives 40.41 and -3.70. A missing comma throws
        // IndexOutOfBoundsException, and a non-numeric part throws NumberFormatException. Null or
        // empty text leaves both fields unchanged.
        if (!coordenadas.isNullOrEmpty()) {
            val split = coordenadas!!.split(",")
            latitud = split[0].toDouble()
            longitud = split[1].toDouble()
        }


    }

    companion object

}
