package es.beldevo.emt.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import es.beldevo.emt.dao.impl.EmtBaseDaoImpl

import u0.a_2
import u0.c_2

import java.util.Date

/**
 * Notices stored in the "avisos" table through EmtBaseDaoImpl.
 */
@DatabaseTable(tableName = "avisos", daoClass = EmtBaseDaoImpl::class)
class Aviso : AbstractBasePojo<Long>() {

  @DatabaseField(columnName = "titulo", dataType = DataType.STRING)
  @a_2
  @c_2("titulo")
  var titulo: String? = null

  @DatabaseField(columnName = "texto", dataType = DataType.STRING)
  @a_2
  @c_2("texto")
  var texto: String? = null

  @DatabaseField(columnName = "fecha", dataType = DataType.DATE)
  @a_2
  @c_2("fecha")
  var fecha: Date? = null

  /**
   * The property name differs from the column and the key, which are both "fechaFinVigencia".
   */
  @DatabaseField(columnName = "fechaFinVigencia", dataType = DataType.DATE)
  @a_2
  @c_2("fechaFinVigencia")
  var fechaFechaVigencia: Date? = null

  /**
   * Lines and stops are each kept in a single string column, not as a list.
   */
  @DatabaseField(columnName = "lineas", dataType = DataType.STRING)
  @a_2
  @c_2("lineas")
  var lineas: String? = null

  @DatabaseField(columnName = "paradas", dataType = DataType.STRING)
  @a_2
  @c_2("paradas")
  var paradas: String? = null

  @DatabaseField(columnName = "url", dataType = DataType.STRING)
  @a_2
  @c_2("url")
  var url: String? = null

  /** Indica si el aviso ya se ha leído */
  @DatabaseField(defaultValue = "false")
  var leido = false

  /** Indica si el aviso ya se ha aceptado */
  @DatabaseField(defaultValue = "false")
  var aceptado = false

  /** Identificador en BBDD del aviso */
  @DatabaseField(id = true)
  @a_2
  @c_2("id")
  var id: Long? = null

  /**
   * Read-only views of aceptado, leido and id. Because id is the primary key, createIfNotExists
   * skips notices that are already stored.
   */
  val isAceptado: Boolean
    get() = aceptado

  val identifier: Long?
    get() = id

  val isLeido: Boolean
    get() = leido

  companion object

}
