/*
 * A point of sale with its coordinates and address, filled from JSON and stored in puntosDeVenta.
 * It uses the same keys for both Gson and OrmLite. The companion holds a fixed type code that is
 * visible only through a getter.
 */
package es.beldevo.emt.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@DatabaseTable(tableName = "puntosDeVenta", daoClass = EmtBaseDaoImpl::class)
class PuntoVenta : AbstractBasePojo<Long>(){

    @Expose
    @SerializedName("codEstanco")
    @DatabaseField(id = true)
    var codEstanco: Long? = null
    @Expose
    @SerializedName("codTipo")
    @DatabaseField
    var codTipo: Int? = null
    @Expose
    @SerializedName("latitud")
    @DatabaseField
    var latitud: Double? = null
    @Expose
    @SerializedName("longitud")
    @DatabaseField
    var longitud: Double? = null
    @Expose
    @SerializedName("direccion")
    @DatabaseField
    var direccion: String? = null

    companion object {
        /**
         * Private, so code outside the class reads it only through getDefaultCode.
         */
        private val DEFAULT_CODE: Int = 9

        fun getDefaultCode(): Int {
            return DEFAULT_CODE
        }
    }
}
