/*
 * Request parameters for an on-demand stop, kept as a sorted map from fixed keys to optional
 * values.
 */
package es.beldevo.emt.model

import java.util.TreeMap

/**
 * A TreeMap keyed by an enum sorts by declaration order, so entries always come out as parada,
 * linea, deviceId, latitud, longitud, language.
 */
class RequestParadaDemanda : TreeMap<RequestParadaDemanda.Keys, String?>() {

    enum class Keys(val value: String) {
        PARAMETRO_PARADA("parada"),
        PARAMETRO_LINEA("linea"),
        PARAMETRO_DEVICEID("deviceId"),
        PARAMETRO_LATITUD("latitud"),
        PARAMETRO_LONGITUD("longitud"),
        PARAMETRO_LANGUAGE("language");

        /**
         * Returns the wire name, so printing a key or the map shows the parameter names instead of
         * the constant names.
         */
        override fun toString(): String {
            return this.value
        }
    }
}
