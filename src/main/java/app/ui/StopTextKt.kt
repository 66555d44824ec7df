package app.ui

import android.app.Activity
import app.core.TransitUtils
import domain.model.Desfibrilador
import es.beldevo.emt.R

/**
 * Construye una descripción para mostrar en el mapa, con un texto distinto según el tipo
 * del desfibrilador e incluyendo la distancia formateada.
 *
 * @receiver El desfibrilador a describir.
 * @param activity Actividad para obtener los recursos localizados.
 * @return La descripción. Si no hay distancia, retorna `null`.
 */
fun Desfibrilador.buildStopDescription(activity: Activity): String? =
    distance?.let { fullDist ->
        TransitUtils.formatDistance(fullDist.toFloat()).let { distText ->
            if (type == 0)
                // Only type 0 uses the template without a bus number. Every other value takes the
                // bus template, which adds busNumber as the first argument. Argument order must
                // match each resource's placeholders.
                activity.getString(
                    R.string.deas_map_bs_content,
                    descriptionText, secondaryLabel, distText
                )
            else
                activity.getString(
                    R.string.deas_map_bs_bus_content,
                    busNumber, descriptionText, secondaryLabel, distText
                )
        }
    }
