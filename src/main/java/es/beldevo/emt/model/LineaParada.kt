/*
 * LineaParada is an ORMLite row in "LineaParada" that records a bus on a line at a stop, with its
 * direction and minutes. The row is managed by PojoDao. All its codes and minutes are stored as
 * strings. Its fields are private and can only be set, since the class exposes setters but no
 * getters. The id is a Long chosen by the caller through setIdentificador, not generated.
 */
package es.beldevo.emt.model

import app.dao.PojoDao
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(daoClass = PojoDao::class, tableName = "LineaParada")
class LineaParada : AbstractBasePojo<Long>() {

    @DatabaseField(id = true)
    private var identificador: Long? = null

    @DatabaseField
    private var direccion: String? = null

    @DatabaseField
    private var codLinea: String? = null

    @DatabaseField
    private var autobus: String? = null

    @DatabaseField
    private var codParada: String? = null

    @DatabaseField
    private var minutos: String? = null

    fun setAutobus(autobus: String?) {
        this.autobus = autobus
    }

    fun setCodLinea(codLinea: String?) {
        this.codLinea = codLinea
    }

    fun setCodParada(codParada: String?) {
        this.codParada = codParada
    }

    fun setDireccion(direccion: String?) {
        this.direccion = direccion
    }

    fun setIdentificador(identificador: Long?) {
        this.identificador = identificador
    }

    fun setMinutos(minutos: String?) {
        this.minutos = minutos
    }

    companion object
}
