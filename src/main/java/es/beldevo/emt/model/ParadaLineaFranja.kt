/*
 * A weekly time slot for a ParadaLinea, persisted in franjasParadasLinea with a required foreign
 * key back to its parent, which is how the parent's lazy franjas collection finds it. Start and
 * end hours are kept as strings and the weekday as a single character. Sorting goes by database
 * id, so it follows insertion order.
 */
package es.beldevo.emt.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@DatabaseTable(tableName = "franjasParadasLinea", daoClass = EmtBaseDaoImpl::class)
class ParadaLineaFranja : AbstractBasePojo<Long>(), Comparable<ParadaLineaFranja>{

    @DatabaseField(generatedId = true)
    private var id: Long? = null
    @Expose
    @SerializedName("horaInicio")
    @DatabaseField(canBeNull = false)
    var horaInicio: String? = null
    @Expose
    @SerializedName("horaFin")
    @DatabaseField(canBeNull = false)
    var horaFin: String? = null
    @Expose
    @SerializedName("diaSemana")
    @DatabaseField(canBeNull = false, dataType = DataType.CHAR)
    var diaSemana: Char = ' '
    @DatabaseField(foreign = true, canBeNull = false)
    var paradaLinea: ParadaLinea? = null

    /**
     * Both ids must already be set, which means both rows were inserted, or the !! operators
     * throw.
     */
    override fun compareTo(other: ParadaLineaFranja): Int {
        return if(this.id!! == other.id!!) {
            0
        } else if(this.id!! < other.id!!) {
            -1
        } else if(this.id!! >  other.id!!) {
            1
        } else {
            0
        }
    }

    /**
     * Throws until the row has been inserted and given its generated id.
     */
    fun getId(): Long {
        return this.id!!
    }

    companion object
}
