/*
 * Gson-mapped station model. The raw COORDENADAS text must be split by parseCoordenadas before
 * latitud and longitud hold values. The distance from the user is set outside this class and
 * drives the natural ordering.
 */
package es.beldevo.emt.model

import com.google.gson.annotations.SerializedName

class EstacionBicicletas : AbstractBasePojo<Long>(), Comparable<EstacionBicicletas> {

    /**
     * Sorting a list with this comparison puts the nearest station first.
     */
    override fun compareTo(another: EstacionBicicletas): Int {
        return distanciaDesdeElUsuario.compareTo(another.distanciaDesdeElUsuario)
    }

    @SerializedName("ID")
    private var id: Long? = null

    @SerializedName("ID_EXTERNO")
    var idExterno: String? = null

    @SerializedName("NOMBRE")
    var nombre: String? = null

    @SerializedName("NOMBRE_CIUDAD")
    var ciudad: String? = null

    @SerializedName("DIRECCION")
    var direccion: String? = null

    @SerializedName("ID_ESTADO")
    var idEstado: Int? = null

    @SerializedName("NOMBRE_ESTADO")
    var estado: String? = null

    @SerializedName("NUM_DERBIS")
    var numDerbis: Int? = null

    @SerializedName("NUM_LIBRES")
    var numLibres: Int? = null

    @SerializedName("NUM_OCUPADOS")
    var numOcupadas: Int? = null

    @SerializedName("COORDENADAS")
    var coordenadas: String? = null

    /**
     * Latitud and longitud are not mapped from JSON and are filled only by parseCoordenadas.
     */
    var latitud: Double? = null

    var longitud: Double? = null

    var distanciaDesdeElUsuario: Float = 0f

    /**
     * Throws NullPointerException while id is null.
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

        if (!coordenadas.isNullOrEmpty()) {
            // For example, "40.41,-3.70" gives latitud 40.41 and longitud -3.70. Text without a
            // comma, or with a non-numeric part, throws.
            val split = coordenadas!!.split(",")
            latitud = split[0].toDouble()
            longitud = split[1].toDouble()
        }


    }

    companion object

}
