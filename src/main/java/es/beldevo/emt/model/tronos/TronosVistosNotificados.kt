/*
 * Flags kept per Cofradia in the TronosVistoNotificados table record whether it was seen for the
 * first time and whether a notification was sent, along with a time string. It refers to the
 * Cofradia through a plain Long column, not a foreign field, so loading a row never fetches the
 * Cofradia.
 */
package es.beldevo.emt.model.tronos

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import es.beldevo.emt.model.AbstractBasePojo

@DatabaseTable(daoClass = EmtBaseDaoImpl::class, tableName = "TronosVistoNotificados")
class TronosVistosNotificados : AbstractBasePojo<Long>() {

    /**
     * Assigned, not generated, so the caller must set a distinct id before saving.
     */
    @DatabaseField(id = true)
    var id: Long = 0

    @DatabaseField(columnName = "cofradia_id", dataType = DataType.LONG)
    var cofradiaId: Long = 0

    @DatabaseField(columnName = "visto_primera_vez", dataType = DataType.BOOLEAN, defaultValue = "false")
    var isVistoPrimeraVez: Boolean = false

    /**
     * The column is named tiempo_no_visto while the property is fechaHora. It is stored as text
     * with a table default of "0".
     */
    @DatabaseField(columnName = "tiempo_no_visto", dataType = DataType.STRING, defaultValue = "0")
    var fechaHora: String? = null

    @DatabaseField(columnName = "notificado", dataType = DataType.BOOLEAN, defaultValue = "false")
    var isNotificado: Boolean = false

    companion object
}
