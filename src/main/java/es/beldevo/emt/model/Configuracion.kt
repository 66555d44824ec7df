package es.beldevo.emt.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.io.Serializable

/**
 * This is a special table were we keep values to our application.
 *
 */
@DatabaseTable(tableName = "configuracion")
class Configuracion : Serializable {


    /**
     * Generated primary key; it stays 0 until the row is created.
     */
    @DatabaseField(generatedId = true)
    var id: Int = 0

    @DatabaseField
    var lastSynchronizationTime: Long? = null

    /**
     * This is a String column. It does not override Any.hashCode().
     */
    @DatabaseField
    var hashCode: String? = null

    companion object {
        private const val hashCodeKey = "hashCode"
    }

}
