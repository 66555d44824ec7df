/*
 * A stored Trayecto row links one Linea with an optional origin and destination Parada, a sentido
 * and two text fields. The Linea and Parada fields are foreign keys that OrmLite auto-refreshes,
 * so a loaded Trayecto has them filled from their tables and not just their ids. The key is
 * assigned, not generated, and is reached through identificador.
 */
package es.beldevo.emt.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import java.util.Date

@DatabaseTable(daoClass = EmtBaseDaoImpl::class, tableName = "Trayecto")
class Trayecto : AbstractBasePojo<Long>() {

    @DatabaseField(
        canBeNull = true,
        columnName = "destino",
        foreign = true,
        foreignAutoRefresh = true
    )
    var destino: Parada? = null

    @DatabaseField(columnDefinition = "CURRENT_TIMESTAMP", columnName = "date", dataType = DataType.DATE)
    var fecha: Date? = null

    /**
     * Assigned by the caller, not generated, and 0 until set through identificador.
     */
    @DatabaseField(id = true)
    private var id: Long = 0

    /**
     * Exposes the primitive id as a nullable Long. Assigning null fails with a
     * NullPointerException at the !! check.
     */
    var identificador: Long?
        get() = id
        set(value) {
            id = value!!
        }

    @DatabaseField(
        canBeNull = false,
        columnName = "linea",
        foreign = true,
        foreignAutoRefresh = true
    )
    var linea: Linea? = null

    @DatabaseField(
        canBeNull = true,
        columnName = "origen",
        foreign = true,
        foreignAutoRefresh = true
    )
    var origen: Parada? = null

    /**
     * Defaults to "Alias" on a new object, and info likewise defaults to "info".
     */
    @DatabaseField(canBeNull = true, columnName = "alias", dataType = DataType.STRING)
    var alias: String = "Alias"

    @DatabaseField(canBeNull = true, columnName = "info", dataType = DataType.STRING)
    var info: String = "info"

    /**
     * Defaults to 1, and the column cannot be null.
     */
    @DatabaseField(canBeNull = false, columnName = "sentido", dataType = DataType.INTEGER)
    var sentido: Int = 1

    companion object
}
