package beaconmodel

import android.content.Context
import app.core.PreferencesStore
import es.beldevo.emt.EmtApp
import java.sql.SQLException

/**
 * A Holy Week iBeacon: major is the cofradía id and minor the trono id. BeaconScanner builds one
 * for every sighting (uuid and address set); BeaconService rebuilds one without them for each
 * trono already notified, to see whether its notification has run its time.
 *
 * The action is decided once, here, from the trono's TronosVistoNotificados row, and the row is
 * updated to match:
 * - a trono sighted for the first time since the app started (visto_primera_vez false) and not
 *   notified is notified, and the time of the notification is stored;
 * - a notified trono whose notification is older than the visibility time of the settings
 *   (PreferencesStore.visibilityTime, in minutes) has its notification cancelled;
 * - anything else (an unknown trono, a notification still within its time, a trono already seen)
 *   leaves the notifications alone.
 */
class Beacon(
    val uuid: String,
    val address: String,
    val major: String,
    val minor: String,
    context: Context
) {

    val action: BeaconAction = decideAction(context)

    private fun decideAction(context: Context): BeaconAction {
        val app = context.applicationContext as? EmtApp ?: return BeaconAction.NONE
        val repository = app.getOrInitDataService() ?: return BeaconAction.NONE
        try {
            val trono = repository.findTronoVistoNotificadoById(minor.toLong()) ?: return BeaconAction.NONE
            if (trono.cofradiaId != major.toLong()) return BeaconAction.NONE

            val now = System.currentTimeMillis()
            val visibilityMillis = PreferencesStore.getInstance(app).visibilityTime * 60_000L
            val since = trono.fechaHora?.toLongOrNull() ?: 0L
            val sighted = uuid.isNotEmpty()

            if (trono.isNotificado) {
                if (now - since < visibilityMillis) return BeaconAction.NONE
                trono.isNotificado = false
                trono.fechaHora = now.toString()
                repository.updateTronoVistoNotificado(trono)
                return BeaconAction.CANCEL_NOTIFICATION
            }
            if (sighted && !trono.isVistoPrimeraVez) {
                trono.isNotificado = true
                trono.isVistoPrimeraVez = true
                trono.fechaHora = now.toString()
                repository.updateTronoVistoNotificado(trono)
                return BeaconAction.NOTIFY
            }
        } catch (e: NumberFormatException) {
            return BeaconAction.NONE
        } catch (e: SQLException) {
            return BeaconAction.NONE
        }
        return BeaconAction.NONE
    }
}
