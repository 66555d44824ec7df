/*
 * NotificacionPush is a Serializable holder for a push message's title, short text, long text and
 * url.
 */
package es.beldevo.emt.model

import java.io.Serializable

class NotificacionPush : Serializable {
    var titulo: String? = null
    var textoCorto: String? = null
    var textoLargo: String? = null
    var url: String? = null

}
