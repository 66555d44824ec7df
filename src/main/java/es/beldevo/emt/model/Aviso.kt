/*
 * ORMLite table "avisos" whose columns are also mapped by Gson. leido and aceptado are stored
 * locally only and default to false. The read-only properties at the end mirror the aceptado, id
 * and leido fields.
 */
package es.beldevo.emt.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import es.beldevo.emt.dao.impl.EmtBaseDaoImpl

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * daoClass makes ORMLite return an EmtBaseDaoImpl for this table. The id is the primary key as
 * supplied, not generated.
 */
@DatabaseTable(tableName = "avisos", daoClass = EmtBaseDaoImpl::class)
class Aviso : AbstractBasePojo<Long>() {

  @DatabaseField(columnName = "titulo", dataType = DataType.STRING)
  @Expose
  @SerializedName("titulo")
  var titulo: String? = null

  @DatabaseField(columnName = "texto", dataType = DataType.STRING)
  @Expose
  @SerializedName("texto")
  var texto: String? = null

  @DatabaseField(columnName = "fecha", dataType = DataType.DATE)
  @Expose
  @SerializedName("fecha")
  var fecha: Date? = null

  /**
   * The property name differs from the column and JSON key, which are both fechaFinVigencia.
   */
  @DatabaseField(columnName = "fechaFinVigencia", dataType = DataType.DATE)
  @Expose
  @SerializedName("fechaFinVigencia")
  var fechaFechaVigencia: Date? = null

  @DatabaseField(columnName = "lineas", dataType = DataType.STRING)
  @Expose
  @SerializedName("lineas")
  var lineas: String? = null

  @DatabaseField(columnName = "paradas", dataType = DataType.STRING)
  @Expose
  @SerializedName("paradas")
  var paradas: String? = null

  @DatabaseField(columnName = "url", dataType = DataType.STRING)
  @Expose
  @SerializedName("url")
  var url: String? = null

  /** Indica si el aviso ya se ha leído */
  @DatabaseField(defaultValue = "false")
  var leido = false

  /** Indica si el aviso ya se ha aceptado */
  @DatabaseField(defaultValue = "false")
  var aceptado = false

  /** Identificador en BBDD del aviso */
  @DatabaseField(id = true)
  @Expose
  @SerializedName("id")
  var id: Long? = null

  val isAceptadoFlag: Boolean
    get() = aceptado

  val identifier: Long?
    get() = id

  val isLeido: Boolean
    get() = leido

  companion object

}
