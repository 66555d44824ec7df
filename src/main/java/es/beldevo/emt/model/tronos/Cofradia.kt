package es.beldevo.emt.model.tronos

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import es.beldevo.emt.model.AbstractBasePojo
import u0.a_2
import u0.c_2

@DatabaseTable(daoClass = EmtBaseDaoImpl::class, tableName = "Cofradia")
class Cofradia : AbstractBasePojo<Long>() {

    /**
     * Not a generated id; the value comes in with the data and is the primary key.
     */
    @DatabaseField(id = true)
    @a_2
    @c_2("identifier")
    var id: Long = 0
        private set

    @DatabaseField(dataType = DataType.STRING)
    @a_2
    @c_2("nombre")
    var nombre: String? = null
        private set

    @DatabaseField(dataType = DataType.STRING)
    @a_2
    @c_2("nombreLargo")
    var nombreLargo: String? = null
        private set

    /**
     * eager loads every Trono whose cofradia_id matches each time a Cofradia is read.
     */
    @ForeignCollectionField(eager = true)
    @a_2
    @c_2("tronos")
    var tronos: MutableCollection<Trono>? = null
        private set

    companion object
}
