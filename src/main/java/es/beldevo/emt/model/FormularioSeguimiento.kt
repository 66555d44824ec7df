/*
 * FormularioSeguimiento is a follow-up form built for Gson, with each field mapped to an explicit
 * JSON key. The line and bus codes stay private. They are reached through codigoLinea and
 * vehiculo, which are serialized as "codLinea" and "codBus". versionName goes out as "version".
 * The three free fields campo1 to campo3 have explicit getters and setters.
 */
package es.beldevo.emt.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FormularioSeguimiento() {
    @Expose
    @SerializedName("identificador")
    var identificador: String? = null

    /**
     * Numeric fields start at 0 or 0.0 rather than null, so a form built with no arguments sends
     * zeros unless they are set.
     */
    @Expose
    @SerializedName("codLinea")
    private var codLinea: Long? = 0L

    @Expose
    @SerializedName("codBus")
    private var codBus: Long? = 0L

    @Expose
    @SerializedName("codParadaIni")
    var codParadaIni: Long? = 0L

    @Expose
    @SerializedName("codParadaFin")
    var codParadaFin: Long? = 0L

    @Expose
    @SerializedName("latitud")
    var latitud: Double? = 0.0

    @Expose
    @SerializedName("longitud")
    var longitud: Double? = 0.0

    /**
     * Starts as the empty string. The full constructor never assigns it, so the empty string stays
     * until something else sets it.
     */
    @Expose
    @SerializedName("comentarios")
    var comentarios: String? = ""

    @Expose
    @SerializedName("plataforma")
    var plataforma: String? = null

    @Expose
    @SerializedName("fecha")
    var fecha: String? = null

    @Expose
    @SerializedName("version")
    var versionName: String? = null

    @Expose
    @SerializedName("campo1")
    private var campo1: String? = null

    @Expose
    @SerializedName("campo2")
    private var campo2: String? = null

    @Expose
    @SerializedName("campo3")
    private var campo3: String? = null

    fun getCampo1(): String? {
        return campo1
    }

    fun setCampo1(campo1: String?) {
        this.campo1 = campo1
    }

    fun getCampo2(): String? {
        return campo2
    }

    fun setCampo2(campo2: String?) {
        this.campo2 = campo2
    }

    fun getCampo3(): String? {
        return campo3
    }

    fun setCampo3(campo3: String?) {
        this.campo3 = campo3
    }

    var codigoLinea: Long? get() {
        return codLinea
    }

    set(codigoLinea) {
        this.codLinea = codigoLinea
    }

    var vehiculo: Long? get() {
        return codBus
    }

    set(vehiculo) {
        this.codBus = vehiculo
    }

    /**
     * identificador and comentarios are not parameters. They keep their defaults of null and "".
     */
    constructor(
        codigoLinea: Long?, vehiculo: Long?, codParadaIni: Long?, codParadaFin: Long?, plataforma: String?,
        fecha: String?, versionName: String?, latitud: Double?, longitud: Double?,
        campo1: String?, campo2: String?, campo3: String?
    ) : this() {
        this.codLinea = codigoLinea
        this.codBus = vehiculo
        this.codParadaIni = codParadaIni
        this.codParadaFin = codParadaFin
        this.plataforma = plataforma
        this.fecha = fecha
        this.versionName = versionName
        this.latitud = latitud
        this.longitud = longitud
        this.campo1 = campo1
        this.campo2 = campo2
        this.campo3 = campo3
    }
}
