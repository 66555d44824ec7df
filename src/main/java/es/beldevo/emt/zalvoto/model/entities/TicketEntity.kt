package es.beldevo.emt.zalvoto.model.entities

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import es.beldevo.emt.dao.impl.EmtBaseDaoImpl
import es.beldevo.emt.model.AbstractBasePojo

import java.util.Date

/**
 * Stored in table zalvoTo and accessed through EmtBaseDaoImpl. ticketNumber is the id column, so
 * each ticket number maps to one row. Every field except own is nullable. own defaults to true
 * both in Kotlin and in the column default, so a row written without it reads back as the user's
 * own ticket.
 */
@DatabaseTable(daoClass = EmtBaseDaoImpl::class, tableName = "zalvoTo")
class TicketEntity : AbstractBasePojo<Long>() {

    /**
     * Numero del ticket
     */
    @DatabaseField(columnName = "ticketNumber", id = true)
    var ticketNumber: Long? = null

    /**
     * Fecha en la que fue emitido
     */
    @DatabaseField(columnName = "emissionDate", dataType = DataType.DATE)
    var emissionDate: Date? = null

    /**
     * Token de emisión
     */
    @DatabaseField(columnName = "emissionToken")
    var emissionToken: String? = null

    /**
     * Fecha en la que se supone deja de ser valido
     */
    @DatabaseField(columnName = "expirationDate", dataType = DataType.DATE)
    var expirationDate: Date? = null

    /**
     * Login del usuario que lo genero
     */
    @DatabaseField(columnName = "owner")
    var owner: String? = null

    /**
     * El precio
     */
    @DatabaseField(columnName = "price")
    var price: Double? = null

    /**
     * Login del usuario al que se le machaco
     */
    @DatabaseField(columnName = "recipient")
    var recipient: String? = null

    /**
     * El alias del ticket
     */
    @DatabaseField(columnName = "ticketAlias")
    var ticketAlias: String? = null

    /**
     * El nombre del ticket
     */
    @DatabaseField(columnName = "titleName")
    var titleName: String? = null

    /**
     * El ifdentificador de ticket
     */
    @DatabaseField(columnName = "title")
    var title: Int? = null

    /**
     * Numero de viajes que le quedan (en caso de ser de viajes)
     */
    @DatabaseField(columnName = "trips")
    var trips: Int? = null

    /**
     * Indicador de si es del propio usuario
     */
    @DatabaseField(columnName = "own", dataType = DataType.BOOLEAN, defaultValue = "true")
    var own: Boolean = true

    companion object
}
