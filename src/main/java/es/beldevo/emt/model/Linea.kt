/*
 * Linea is a bus line that ORMLite stores in "lineas" and Gson maps from JSON. Its stops arrive as
 * a lazily loaded foreign collection of ParadaLinea, from which the direction-based helpers build
 * ordered lists. getParadasSentido filters and sorts. paradasBothDirections joins direction 1 and
 * then direction 2. getParadasEntre walks that joined list from one stop to another. orden is
 * stored in the database but has no Gson mapping.
 */
package es.beldevo.emt.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@DatabaseTable(daoClass = EmtBaseDaoImpl::class, tableName = "lineas")
class Linea() : AbstractBasePojo<String>(), Comparable<Linea> {
    @DatabaseField(id = true)
    @Expose
    @SerializedName("codLinea")
    var codLinea: Long? = null

    @DatabaseField
    @Expose
    @SerializedName("userCodLinea")
    var userCodLinea: String? = null

    @DatabaseField(dataType = DataType.STRING)
    @Expose
    @SerializedName("tagsAccesibilidad")
    private var tagsAccesibilidad: String? = null

    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    @Expose
    @SerializedName("nombreLinea")
    var nombreLinea: String? = null

    @DatabaseField(dataType = DataType.STRING)
    @Expose
    @SerializedName("avisoSinHorarioEn")
    var avisoSinHorarioEn: String? = null

    @DatabaseField(dataType = DataType.STRING)
    @Expose
    @SerializedName("avisoSinHorarioEs")
    var avisoSinHorarioEs: String? = null

    @DatabaseField(dataType = DataType.STRING)
    @Expose
    @SerializedName("cabeceraVuelta")
    var cabeceraVuelta: String? = null

    @DatabaseField(dataType = DataType.STRING)
    @Expose
    @SerializedName("cabeceraIda")
    var cabeceraIda: String? = null

    @DatabaseField(dataType = DataType.STRING)
    @Expose
    @SerializedName("observaciones")
    private var observaciones: String? = null


    /**
     * With eager set to false, ORMLite loads the rows only when the collection is iterated.
     */
    @ForeignCollectionField(eager = false)
    @Expose
    @SerializedName("paradas")
    private var paradasLinea: Collection<ParadaLinea>? = null

    @DatabaseField
    private var orden: Int? = null


    constructor(codLinea: Long?) : this() {
        this.codLinea = codLinea
    }

    /**
     * Gives "null" when codLinea is unset.
     */
    fun getId(): String {
        return codLinea.toString()
    }

    /**
     * Returns a copy, so callers can change the list without touching the collection. It throws
     * when no collection has been set.
     */
    fun getParadasLinea(): List<ParadaLinea> {
        return ArrayList(paradasLinea!!)
    }

    /**
     * Keeps only the stops whose sentido matches, then sorts them by their orden.
     */
    fun getParadasSentido(sentido: Int): List<ParadaLinea> {
        return getParadasLinea()
            .filter { p -> p.sentido == sentido }
            .sortedBy { it.orden }
    }

    val paradasBothDirections: List<ParadaLinea> get() {
        return getParadasSentido(1) + getParadasSentido(2)
    }

    /**
     * desde must be present in the joined list, because its index splits the list. For example, in
     * [A,B,C,D,E] with desde C and hasta A, the rotation gives [C,D,E,A,B]. A sits at index 3, the
     * index is raised to 4 so A is included, and the result is [C,D,E,A]. If hasta is absent, the
     * index goes from -1 to 0 and the result is empty.
     */
    fun getParadasEntre(desde: ParadaLinea, hasta: ParadaLinea): List<ParadaLinea> {

        val allParadas = paradasBothDirections

        val idxLastStop = allParadas.indexOfFirst { it.identificador == desde.identificador }

        // Rotate the list so that it starts at the origin stop
        val stopsBefore = allParadas.subList(0, idxLastStop)
        val rearrangedList = allParadas.subList(idxLastStop, allParadas.size) + stopsBefore


        var idxStopToView = rearrangedList.indexOfFirst { it.identificador == hasta.identificador }

        idxStopToView++

        return rearrangedList.subList(0, idxStopToView).toList()

    }

    fun setParadasLinea(paradasLinea: Collection<ParadaLinea>) {
        this.paradasLinea = paradasLinea
    }

    /**
     * Returns false as soon as a stop with sentido 2 appears. It returns true when there is none,
     * or when reading the stops throws, for example because no collection is set.
     */
    fun hasStopsWithCodeTwo(): Boolean? {
        // Callers read true as a circular line: one that has no stop in direction 2.
        try {
            for (p in getParadasLinea()) {
                if (p.sentido == 2) return false
            }
            return true
        } catch (e: Exception) {
            return true
        }
    }

    fun getObservaciones(): String? {
        return observaciones
    }

    fun setObservaciones(observaciones: String?) {
        this.observaciones = observaciones
    }

    fun getOrden(): Int? {
        return orden
    }

    fun setOrden(orden: Int) {
        this.orden = orden
    }

    fun getTagsAccesibilidad(): String? {
        return tagsAccesibilidad
    }

    fun setTagsAccesibilidad(tagsAccesibilidad: String?) {
        this.tagsAccesibilidad = tagsAccesibilidad
    }

    override fun compareTo(another: Linea): Int {

        val codComp = 0

        return codComp
    }


    companion object {

        /**
         * The name of the column that stores orden.
         */
        private val ordenKey = "orden"

        fun getOrdenKey(): String {
            return ordenKey
        }
    }
}
