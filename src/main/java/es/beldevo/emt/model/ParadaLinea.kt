/*
 * A persisted link between a stop and a line, holding its order, direction, wait value, on-demand
 * date window and time slots. OrmLite stores it in paradasLinea with required foreign keys to
 * Parada and Linea that are reloaded when a row is read. Gson fills only the @Expose fields, and
 * linea is not one of them, so the line has to be set separately. The plain Boolean and String
 * fields below it are neither columns nor exposed JSON.
 */
package es.beldevo.emt.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import java.util.Date
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@DatabaseTable(tableName = "paradasLinea", daoClass = EmtBaseDaoImpl::class)
class ParadaLinea : AbstractBasePojo<Long>(), Comparable<ParadaLinea>{

    /**
     * The key is generated by the database, so it stays null until the row has been inserted.
     */
    @DatabaseField(generatedId = true)
    var identificador: Long? = null
    @Expose
    @SerializedName("orden")
    @DatabaseField
    var orden: Int? = null
    @Expose
    @SerializedName("espera")
    @DatabaseField
    var espera: Int? = null
    @Expose
    @SerializedName("parada")
    @DatabaseField(columnName = "parada_id", foreign = true, canBeNull = false, foreignAutoRefresh = true)
    var parada: Parada? = null
    @DatabaseField(columnName = "linea_id", foreign = true, canBeNull = false, foreignAutoRefresh = true)
    var linea: Linea? = null
    @Expose
    @SerializedName("sentido")
    @DatabaseField
    var sentido: Int? = null
    @Expose
    @SerializedName("fechaInicioDemanda")
    @DatabaseField(dataType = DataType.DATE_LONG, canBeNull = true)
    var fechaInicioDemanda: Date? = null
    @Expose
    @SerializedName("fechaFinDemanda")
    @DatabaseField(dataType = DataType.DATE_LONG, canBeNull = true)
    var fechaFinDemanda: Date? = null
    /**
     * Lazy foreign collection of the ParadaLineaFranja rows whose paradaLinea points here; it is
     * private so callers go through getFranjas.
     */
    @ForeignCollectionField(eager = false)
    @Expose
    @SerializedName("franjas")
    private var franjas: Collection<ParadaLineaFranja>? = null

    var checkable: Boolean = true
    var checked: Boolean? = null
    var origin: Boolean = false
    var destiny: Boolean = false
    var alreadyNotified: Boolean = false
    var tiempoEsperaSeguimiento: String? = "--min"
    var invisible: Boolean = false

    /**
     * Only whether linea is null is compared: a stop without a line sorts before one with a line,
     * and two stops that both have a line compare equal whatever their lines are.
     */
    override fun compareTo(other: ParadaLinea): Int {
        return if(linea == null && other.linea == null) {
            0
        } else if(linea != null && other.linea == null) {
            1
        } else if(linea == null && other.linea != null) {
            -1
        } else {
            0
        }
    }

    /**
     * Returns a new list that copies the current slots, or an empty list when none are set, so
     * changing the result never changes the stored collection.
     */
    fun getFranjas(): List<ParadaLineaFranja> {
        val ret: MutableList<ParadaLineaFranja> = arrayListOf()
        if(franjas != null)
            ret.addAll(franjas!!)
        return ret
    }

    fun setFranjas(f: Collection<ParadaLineaFranja>) {
        franjas = f
    }

    companion object
}
