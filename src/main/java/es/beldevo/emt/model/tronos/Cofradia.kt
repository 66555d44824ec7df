/*
 * A Cofradia row, also readable from JSON through Gson, owns the Trono rows that point to it.
 * Every setter is private, so values come only from OrmLite or Gson, which both write fields
 * directly.
 */
package es.beldevo.emt.model.tronos

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import es.beldevo.emt.model.AbstractBasePojo
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@DatabaseTable(daoClass = EmtBaseDaoImpl::class, tableName = "Cofradia")
class Cofradia : AbstractBasePojo<Long>() {

    /**
     * Assigned, not generated, and read from the same JSON key "identifier" that Trono uses.
     */
    @DatabaseField(id = true)
    @Expose
    @SerializedName("identifier")
    var id: Long = 0
        private set

    @DatabaseField(dataType = DataType.STRING)
    @Expose
    @SerializedName("nombre")
    var nombre: String? = null
        private set

    @DatabaseField(dataType = DataType.STRING)
    @Expose
    @SerializedName("nombreLargo")
    var nombreLargo: String? = null
        private set

    /**
     * An eager foreign collection: loading a Cofradia also loads each Trono whose cofradia_id
     * column matches this id.
     */
    @ForeignCollectionField(eager = true)
    @Expose
    @SerializedName("tronos")
    var tronos: MutableCollection<Trono>? = null
        private set

    companion object
}
