/*
 * Parada is a bus stop, stored in "paradas" and mapped from JSON, keyed by codParada. Its
 * ParadaLinea rows form a lazy foreign collection that is neither stored as a column nor mapped by
 * Gson. esperas and distanceToUser carry no DatabaseField or Expose annotation. They are runtime
 * values the caller fills in, not persisted data.
 */
package es.beldevo.emt.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@DatabaseTable(daoClass = EmtBaseDaoImpl::class, tableName = "paradas")
class Parada() : AbstractBasePojo<Long>() {

    @DatabaseField(id = true)
    @Expose
    @SerializedName("codParada")
    var codParada: Long? = null

    //Puede ser null.
    @DatabaseField(canBeNull = true, dataType = DataType.STRING)
    @Expose
    @SerializedName("direccion")
    var direccion: String? = null

    /**
     * This column cannot be null, so a Parada built only from a code, as Favorita does, holds no
     * coordinates of its own.
     */
    @DatabaseField(canBeNull = false)
    @Expose
    @SerializedName("latitud")
    var latitud: Double? = null

    @DatabaseField(canBeNull = false)
    @Expose
    @SerializedName("longitud")
    var longitud: Double? = null

    @ForeignCollectionField(eager = false)
    private var listaParadasLinea: Collection<ParadaLinea>? = null

    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    @Expose
    @SerializedName("nombreParada")
    var nombreParada: String? = null

    /**
     * Wait times for this stop. They are neither stored nor serialized.
     */
    var esperas: List<TiempoLinea>? = null

    constructor(codParada: Long?) : this() {
        this.codParada = codParada
    }

    val id: Long? get() {
        return codParada
    }

    /**
     * Returns a copy of the lazy collection. It throws when no collection has been set.
     */
    val paradasLinea: List<ParadaLinea> get() {

        return ArrayList(listaParadasLinea!!)
    }

    fun setListaParadasLinea(listaParadasLinea: Collection<ParadaLinea>) {
        this.listaParadasLinea = listaParadasLinea
    }

    var distanceToUser: Double? = null

    companion object {
        private val identificadorKey = "identificador"
    }
}
