/*
 * Holds an EMT card number split into three parts (numero, tipo and dd) beside the full string in
 * tarjeta, and OrmLite stores it in the tarjetasEMT table. The string constructor picks the split
 * by the input's length, using fixed cut points from the companion object. Short inputs get a
 * default tipo and dd appended to build tarjeta. The no-argument constructor leaves every field
 * null for OrmLite to fill on load.
 */
package es.beldevo.emt.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import es.beldevo.emt.dao.impl.EmtBaseDaoImpl

@DatabaseTable(daoClass = EmtBaseDaoImpl::class, tableName = "tarjetasEMT")
class TarjetaEMT : AbstractBasePojo<Long> {

    /**
     * OrmLite fills this in on insert, so it stays null until the row is created.
     */
    @DatabaseField(generatedId = true)
    var identificador: Long? = null

    @DatabaseField
    var nombre: String? = null

    @DatabaseField
    var numero: String? = null

    @DatabaseField
    var tipo: String? = null

    @DatabaseField
    var dd: String? = null

    /**
     * Only the string constructor or OrmLite sets this: it holds the input as given, or the padded
     * form for short inputs.
     */
    @DatabaseField
    var tarjeta: String? = null
        private set

    constructor()

    constructor(numeroTarjetaEMT: String) {
        // Lengths 10 to 12 are cut in place, and the full input is kept as tarjeta.
        if (numeroTarjetaEMT.length >= 10) {
            when (numeroTarjetaEMT.length) {
                // Example: "1234567890" gives numero "123456", tipo "78" and dd "90".
                10 -> {
                    this.numero = numeroTarjetaEMT.substring(0, tipoStart10)
                    this.tipo = numeroTarjetaEMT.substring(tipoStart10, ddStart10)
                    this.dd = numeroTarjetaEMT.substring(ddStart10, end10)
                }
                // The 11-character form moves each cut one place right, so numero takes 7
                // characters and tipo and dd take 2 each.
                11 -> {
                    this.numero = numeroTarjetaEMT.substring(0, tipoStart10 + 1)
                    this.tipo = numeroTarjetaEMT.substring(tipoStart10 + 1, ddStart10 + 1)
                    this.dd = numeroTarjetaEMT.substring(ddStart10 + 1, end10 + 1)
                }
                // Example: "123456789012" gives numero "12345678", tipo "90" and dd "12".
                12 -> {
                    this.numero = numeroTarjetaEMT.substring(0, tipoStart12)
                    this.tipo = numeroTarjetaEMT.substring(tipoStart12, ddStart12)
                    this.dd = numeroTarjetaEMT.substring(ddStart12, end12)
                }
            }
            this.tarjeta = numeroTarjetaEMT
        } else if (numeroTarjetaEMT.length <= 6) {
            // Up to six characters are the bare number, and tipo and dd both default to "11", so
            // "123456" gives tarjeta "1234561111".
            this.numero = numeroTarjetaEMT
            this.tipo = defaultTipoDd
            this.dd = defaultTipoDd
            this.tarjeta = StringBuffer(numeroTarjetaEMT)
                .append(this.tipo)
                .append(this.dd)
                .toString()
        } else {
            // Lengths 7 to 9 fit neither form, so every part, tarjeta included, is null.
            this.numero = null
            this.tipo = null
            this.dd = null
            this.tarjeta = null
        }
    }

    /**
     * Prints numero, dd and tipo in that order, and leaves out nombre, tarjeta and identificador.
     */
    override fun toString(): String {
        return StringBuilder()
            .append("[").append(fieldNameNumero).append(":").append(this.numero).append("]")
            .append("[").append(fieldNameDd).append(":").append(this.dd).append("]")
            .append("[").append(fieldNameTipo).append(":").append(this.tipo).append("]")
            .toString()
    }

    companion object {
        const val fieldNameIdentificador = "identificador"
        const val fieldNameNumero = "numero"
        const val fieldNameDd = "dd"
        const val fieldNameTipo = "tipo"
        const val fieldNameTarjeta = "tarjeta"
        const val fieldNameNombre = "nombre"

        /**
         * Cut points for the 10-character form: tipo spans 6 to 8 and dd spans 8 to 10. The
         * 11-character branch adds one to each.
         */
        private const val tipoStart10 = 6
        private const val ddStart10 = tipoStart10 + 2
        private const val end10 = ddStart10 + 2

        /**
         * Cut points for the 12-character form: tipo spans 8 to 10 and dd spans 10 to 12.
         */
        private const val tipoStart12 = 8
        private const val ddStart12 = tipoStart12 + 2
        private const val end12 = ddStart12 + 2

        private const val defaultTipoDd = "11"
    }
}
