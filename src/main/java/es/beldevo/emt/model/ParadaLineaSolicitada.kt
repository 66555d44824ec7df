/*
 * A locally stored record of a stop and line pair together with a required date. codParada and
 * codLinea are required foreign keys that are reloaded on read. The class has no Gson annotations,
 * so it is only used through the database.
 */
package es.beldevo.emt.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import java.util.Date

@DatabaseTable(tableName = "ParadasLineasSolicitadas", daoClass = EmtBaseDaoImpl::class)
/**
 * Guarda las paradas de línea solicitadas junto con la fecha de la solicitud.
 */
class ParadaLineaSolicitada : AbstractBasePojo<Long>(){

    @DatabaseField(generatedId = true, columnName = "identificador")
    private var identificador: Long? = null
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = "codParada")
    var parada: Parada? = null
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = "codLinea")
    var linea: Linea? = null
    /**
     * Saved as epoch milliseconds, and it cannot be null at insert time.
     */
    @DatabaseField(dataType = DataType.DATE_LONG, canBeNull = false, columnName = "fecha")
    var fecha: Date? = null

    companion object
}
