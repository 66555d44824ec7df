/*
 * Sends app usage analytics to either Firebase Analytics or Huawei HiAnalytics, chosen on each
 * call by the ServiceAvailability checks. Nested enums fix the event and user-property names that
 * can be sent, each through its label string. Every public method follows one path: optionally
 * build a Bundle of parameters, then check GMS first and HMS second, and hand the label and bundle
 * to whichever passes. If both pass, only Firebase is told; if neither passes, nothing is sent.
 * The tracker keeps no state of its own, so its methods can be called in any order through the
 * shared instance.
 */
package app.core

import android.content.Context
import android.os.Bundle
import app.connection.ServiceAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.huawei.hms.analytics.HiAnalytics

class AnalyticsTracker {
    companion object {
        /**
         * Created eagerly when the companion object is first used; getInstance hands back this
         * same object on every call.
         */
        private val INSTANCE = AnalyticsTracker()
        fun getInstance(): AnalyticsTracker {
            return INSTANCE
        }
    }
    /**
     * Values stored under the user property Contraste; the label, not the enum name, is what the
     * analytics service records.
     */
    enum class ContrastLevel  (val label: String) {
        NORMAL("Normal"),
        ACCESIBLE("Accesible"),
        MUY_ALTO("BN")
    }
    /**
     * Event names logged by trackHome; each label is the event name as sent, so changing a label
     * changes the name that gets recorded.
     */
    enum class HomeEvent  (val label: String) {
        AJUSTES("emtAjustes"),
        BUSCADOR("emtBuscadorParadas"),
        LOCALIZADOR("emtLocalizador"),
        LINEAS("emtLineas"),
        MIS_PARADAS("emtMisParadas"),
        RECARGAS_OPCION_POSTE("emtRecargasOpcionPoste"),
        RECARGAS_OPCION_NFC("emtRecargasOpcionNFC"),
        RECARGAS_OPCION_TARJETAS("emtRecargasOpcionTarjetas"),
        AVISOS("emtAvisos"),
        COMO_IR("emtComoIr"),
        ACCESIBILIDAD("emtAccesibilidad"),
        BICICLETAS("emtBicicletas"),
        MEEP_MALAGA("emtMeepMalaga"),
        RADAR("emtRadar"),
        TRAYECTOS("emtTrayectos"),
        DESFIBRILADORES("emtDesfibriladores"),
        CODIGOS_QR("emtCodigosQR"),
        PARADAS_A_DEMANDA("emtParadasADemanda"),
        TRONOS("emtTronos"),
        BILLETESQR ("emtBilletesQR"),
        MENU("emtMenu"),
        LOGIN("emtLogin")
    }
    /**
     * Events logged by trackButton, which attaches an item_id parameter only when an id is given.
     */
    enum class ButtonEvent  (val label: String) {
        REFRESH_BUS_STOPS_OF_THE_LINE("emtLineaRefresco"),
        SCHEDULE_TIMES("emtLineaHorarios"),
        VIEW_BUS_STOPS_ON_THE_MAP("emtLineaMapa"),
        REFRESH_BUS_STOP("emtParadaRefresco"),
        VIEW_BUS_STOP_PHOTO("emtParadaFoto"),
        VIEW_BUS_STOP_ON_THE_MAP("emtParadaMapa"),
        HOW_ARRIVE_TO_BUS_STOP("emtParadaComoIr"),
        REFRESH_BUS_STOPS("emtMisParadasRefresco"),
        WEB_BICYCLES("emtBicicletasWeb"),
        DEFAULT_TOP_UP("emtRecargaTarjetaPoste"),
        INFO_TOP_UP("emtRecargaInformacion"),
        NFC_TOP_UP("emtRecargaTarjetaNFC"),
        ADD_FAVOURITE("emtParadaFavorita"),
        EDIT_FAVOURITE("emtParadaFavoritaRenombrada")
    }
    /**
     * Events logged by trackDetail, where an item_id parameter is always attached.
     */
    enum class DetailEvent  (val label: String) {
        LINEA("emtLinea"),
        PARADA("emtParada"),
        AVISO("emtAviso")
    }
    /**
     * Events logged by trackOther with no parameters.
     */
    enum class OtherEvent  (val label: String) {
        INFO_BICYCLES("emtBicicletasInformacion"),
        NFC_READ_CARD_BALANCE("emtRecargaSaldoNFC"),
        ERROR_WHILE_GETTING_CARD_TECH("emtRecargaSaldoNFCError")
    }
    /**
     * Events logged by trackJourney, which may attach minutes and seconds values to them.
     */
    enum class JourneyEvent  (val label: String) {
        JOURNEY_START("emtSeguimientoComienzo"),
        JOURNEY_FINISH("emtSeguimientoFinalizado"),
        JOURNEY_CANCELLED("emtSeguimientoCancelado"),
        JOURNEY_SURVEY_SENT("emtSeguimientoEncuestaEnviada"),
        JOURNEY_SURVEY_CANCELLED("emtSeguimientoEncuestaCancelada")
    }
    /**
     * Account and backup events, sent without parameters by trackAccount.
     */
    enum class AccountEvent  (val label: String) {
        LOGIN_OK("emtLoginOk"),
        LOGIN_FAIL("emtLoginFallo"),
        REGISTER_STARTED("emtRegistroEmpezado"),
        REGISTER_OK("emtRegistroOk"),
        RESET_PASSWORD_SENDED("emtRecuperarContraseñEnviado"),
        RESET_PASSWORD_OK("emtRecuperarContraseñOk"),
        CHANGE_PASSWORD_OK("emtCambiarContraseñaOk"),
        DELETE_ACCOUNT_OK("emtEliminarCuenta"),
        IMPORT_BACKUP("emtImportarBackup"),
        DISABLE_BACKUP("emtDesactivarBackup"),
        LOGOUT("emtLogout")
    }
    /**
     * Ticket events, sent without parameters by trackTicket.
     */
    enum class TicketEvent  (val label: String) {
        NEW_TICKET("emtBilleteQR"),
        TICKET_DETAIL("emtBilleteQRDetalle"),
        SHARE_TICKET("emtBilleteQRCompartido")
    }

    /**
     * Maps a raw integer level to a ContrastLevel: 0 gives NORMAL and 2 gives MUY_ALTO. Every
     * other value, such as 1, 3 or -1, falls through to ACCESIBLE.
     */
    fun trackContrastLevel(ctx: Context, contrastLevel: Int) {
        trackContrast(
            ctx, when (contrastLevel) {
                0 -> ContrastLevel.NORMAL
                2 -> ContrastLevel.MUY_ALTO
                else -> ContrastLevel.ACCESIBLE
            }
        )
    }

    /**
     * Records contrast as a user attribute rather than as a logged event. Both services use the
     * same key, Contraste, so reports from either side line up.
     */
    private fun trackContrast(ctx: Context, contrastLevel: ContrastLevel) {
        val serviceAvailability = ServiceAvailability
        when {
            serviceAvailability.isGmsAvailable() -> {
                FirebaseAnalytics.getInstance(ctx).setUserProperty(
                    "Contraste", contrastLevel.label
                )
            }
            serviceAvailability.isHmsAvailable() -> {
                val analyticsHms = HiAnalytics.getInstance(ctx)
                analyticsHms.setUserProfile("Contraste", contrastLevel.label)
            }
        }
    }

    /**
     * Logs the label with no parameters, passing null as the Bundle to whichever service is used.
     */
    fun trackHome(ctx: Context, homeEvent: HomeEvent) {
        val serviceAvailability = ServiceAvailability
        when {
            serviceAvailability.isGmsAvailable() -> {
                FirebaseAnalytics.getInstance(ctx).logEvent(
                    homeEvent.label, null
                )
            }
            serviceAvailability.isHmsAvailable() -> {
                val analyticsHms = HiAnalytics.getInstance(ctx)
                analyticsHms.onEvent(homeEvent.label, null)
            }
        }
    }
    fun trackButton(ctx: Context, buttonEvent: ButtonEvent, id: String?) {
        // A null id yields a null bundle, so the event goes out with no parameters; an id such as
        // "42" becomes a single item_id parameter.
        val bundle = id?.let {
            Bundle().apply {
                putString("item_id", it)
            }
        }
        val serviceAvailability = ServiceAvailability
        when {
            serviceAvailability.isGmsAvailable() -> {
                FirebaseAnalytics.getInstance(ctx).logEvent(
                    buttonEvent.label, bundle
                )
            }
            serviceAvailability.isHmsAvailable() -> {
                val analyticsHms = HiAnalytics.getInstance(ctx)
                analyticsHms.onEvent(buttonEvent.label, bundle)
            }
        }
    }
    /**
     * Unlike trackButton, id is required here, so every detail event carries item_id; even an
     * empty string is sent as the item_id value.
     */
    fun trackDetail(ctx: Context, detailEvent: DetailEvent, id: String) {
        val bundle = Bundle().apply {
            putString("item_id", id)
        }
        val serviceAvailability = ServiceAvailability
        when {
            serviceAvailability.isGmsAvailable() -> {
                FirebaseAnalytics.getInstance(ctx).logEvent(
                    detailEvent.label, bundle
                )
            }
            serviceAvailability.isHmsAvailable() -> {
                val analyticsHms = HiAnalytics.getInstance(ctx)
                analyticsHms.onEvent(detailEvent.label, bundle)
            }
        }
    }
    /**
     * Logs an event with no parameters, using the same dispatch as trackHome.
     */
    fun trackOther(ctx: Context, otherEvent: OtherEvent) {
        val serviceAvailability = ServiceAvailability
        when {
            serviceAvailability.isGmsAvailable() -> {
                FirebaseAnalytics.getInstance(ctx).logEvent(
                    otherEvent.label, null
                )
            }
            serviceAvailability.isHmsAvailable() -> {
                val analyticsHms = HiAnalytics.getInstance(ctx)
                analyticsHms.onEvent(otherEvent.label, null)
            }
        }
    }
    fun  trackJourney (ctx: Context, journeyEvent : JourneyEvent, minutes : Long?, seconds : Long?) {
        // The bundle is always created, so when both arguments are null the event is sent with an
        // empty Bundle rather than null.
        val bundle = Bundle().apply {
            // Numbers are stored as strings: minutes 12 becomes item_id "12", and seconds go under
            // the value key, so 45 becomes "45".
            if (minutes !== null){ putString("item_id", minutes.toString()) }
            if (seconds !== null){ putString("value", seconds.toString()) }
        }
        val serviceAvailability = ServiceAvailability
        when {
            serviceAvailability.isGmsAvailable() -> {
                FirebaseAnalytics.getInstance(ctx).logEvent(
                    journeyEvent.label, bundle
                )
            }
            serviceAvailability.isHmsAvailable() -> {
                val analyticsHms = HiAnalytics.getInstance(ctx)
                analyticsHms.onEvent(journeyEvent.label, bundle)
            }
        }
    }
    /**
     * Sends the account event with no parameters, through the same GMS-then-HMS choice.
     */
    fun trackAccount (ctx: Context, accountEvent : AccountEvent) {
        val serviceAvailability = ServiceAvailability
        when {
            serviceAvailability.isGmsAvailable() -> {
                FirebaseAnalytics.getInstance(ctx).logEvent(
                    accountEvent.label, null
                )
            }
            serviceAvailability.isHmsAvailable() -> {
                val analyticsHms = HiAnalytics.getInstance(ctx)
                analyticsHms.onEvent(accountEvent.label, null)
            }
        }
    }
    /**
     * Uses the same parameterless dispatch as trackAccount, keyed by the ticket event label.
     */
    fun trackTicket (context: Context, event: TicketEvent) {
        val serviceAvailability = ServiceAvailability
        when {
            serviceAvailability.isGmsAvailable() -> {
                FirebaseAnalytics.getInstance(context).logEvent(
                    event.label, null
                )
            }
            serviceAvailability.isHmsAvailable() -> {
                val analyticsHms = HiAnalytics.getInstance(context)
                analyticsHms.onEvent(event.label, null)
            }
        }
    }
}
