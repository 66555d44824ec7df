/*
 * A Trono row belongs to one Cofradia through the cofradia_id foreign column and can also be read
 * from JSON through Gson. Its values come from OrmLite, from Gson or from the four-argument
 * constructor, because every public property has a private setter.
 */
package es.beldevo.emt.model.tronos

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import es.beldevo.emt.model.AbstractBasePojo
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@DatabaseTable(daoClass = EmtBaseDaoImpl::class, tableName = "Trono")
class Trono : AbstractBasePojo<Long> {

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
    @SerializedName("url")
    var url: String? = null
        private set

    /**
     * No auto refresh: a loaded Trono's cofradia holds only its id. It carries no @SerializedName key, unlike
     * the other fields.
     */
    @DatabaseField(columnName = "cofradia_id", foreign = true)
    private var cofradia: Cofradia? = null

    /**
     * OrmLite needs this no-argument constructor to create an instance before it fills the fields
     * from a row.
     */
    constructor()

    /**
     * Sets every field. The given cofradia supplies the cofradia_id value when the row is saved,
     * so it should already have its id.
     */
    constructor(id: Long, nombre: String, url: String, cofradia: Cofradia) {
        this.id = id
        this.nombre = nombre
        this.url = url
        this.cofradia = cofradia
    }

    companion object
}
