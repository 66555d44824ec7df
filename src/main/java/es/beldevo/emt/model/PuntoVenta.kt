package es.beldevo.emt.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import u0.a_2
import u0.c_2

@DatabaseTable(tableName = "puntosDeVenta", daoClass = EmtBaseDaoImpl::class)
class PuntoVenta : AbstractBasePojo<Long>(){

    /**
     * The id is not generated, so codEstanco from the data is the primary key. It must be set and
     * unique before saving.
     */
    @a_2
    @c_2("codEstanco")
    @DatabaseField(id = true)
    var codEstanco: Long? = null
    @a_2
    @c_2("codTipo")
    @DatabaseField
    var codTipo: Int? = null
    @a_2
    @c_2("latitud")
    @DatabaseField
    var latitud: Double? = null
    @a_2
    @c_2("longitud")
    @DatabaseField
    var longitud: Double? = null
    @a_2
    @c_2("direccion")
    @DatabaseField
    var direccion: String? = null

    companion object {
        val DEFAULT_CODE: Int = 9
    }
}
