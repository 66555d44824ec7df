/*
 * Favorita is a saved favourite stop, optionally tied to one line, stored in the "favoritas"
 * table. Its string key has the form "codParada/codLinea". The stop and line are foreign
 * references that ORMLite refreshes on load. The codParada and codLinea properties read and write
 * through those referenced objects, not through columns of their own.
 */
package es.beldevo.emt.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl

@DatabaseTable(daoClass = EmtBaseDaoImpl::class, tableName = "favoritas")
class Favorita() : AbstractBasePojo<String>(), Comparable<Favorita> {
    @DatabaseField(id = true)
    lateinit var identificador: String

    @DatabaseField(columnName = "codParada", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    lateinit var parada: Parada

    @DatabaseField(columnName = "codLinea", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    private var linea: Linea? = null

    @DatabaseField(columnName = "nombre", canBeNull = true)
    var nombre: String? = null

    /**
     * The key, stop and line all come from the two codes. For example, (12, 5) gives "12/5" with
     * nombre "5", and (12, null) gives "12/" with nombre "12". A Linea is created even when
     * codLinea is null. codParada must be non-null when codLinea is null.
     */
    constructor(codParada: Long?, codLinea: Long?) : this() {
        val identificador = "$codParada/${codLinea ?: ""}"
        this.identificador = identificador
        parada = Parada(codParada)
        linea = Linea(codLinea)
        nombre = if (codLinea != null) codLinea.toString() else codParada!!.toString()
    }

    val id: String get() {
        return identificador
    }

    var codLinea: Long? get() {
        return linea?.codLinea
    }
    set(codLinea) {
        // The setter reuses the referenced Linea when one exists, and otherwise creates a new one
        // holding the code.
        val linea = this.linea
        if (linea != null) linea.codLinea = codLinea else this.linea = Linea(codLinea)
    }

    var codParada: Long? get() {
        return parada.codParada
    }
    set(codParada) {
        parada.codParada = codParada
    }

    /**
     * This throws unless a Linea is attached and its userCodLinea is non-null.
     */
    val userCodLinea: String get() {
        return linea!!.userCodLinea!!
    }

    override fun compareTo(other: Favorita): Int {

        val codComp = 0

        return codComp
    }

    companion object {
        private val identificadorKey = "identificador"

        /**
         * Returns the name of the id field, "identificador".
         */
        fun getIdentificadorKey(): String {
            return identificadorKey
        }
    }

}
