/*
 * Hora is a Gson-mapped pair of strings: a time ("hora") and its comments ("comentarios").
 */
package es.beldevo.emt.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Hora {
    @Expose
    @SerializedName("hora")
    private var hora: String? = null

    @Expose
    @SerializedName("comentarios")
    private var comentarios: String? = null

    fun getHora(): String? {
        return hora
    }

    fun setHora(hora: String?) {
        this.hora = hora
    }

    fun getComentarios(): String? {
        return comentarios
    }

    fun setComentarios(comentarios: String?) {
        this.comentarios = comentarios
    }
}
