package es.beldevo.emt.lines

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import es.beldevo.emt.AppDriver
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.AccionNotificacionLocalActivity
import es.beldevo.emt.activities.AvisosActivity
import es.beldevo.emt.activities.FotoParadaActivity
import es.beldevo.emt.activities.HorariosActivity
import es.beldevo.emt.activities.InformacionAvisoActivity
import es.beldevo.emt.activities.InformacionLineaActivity
import es.beldevo.emt.activities.InformacionNotificacionPushActivity
import es.beldevo.emt.activities.InformacionParadaActivity
import es.beldevo.emt.activities.InformacionWebActivity
import es.beldevo.emt.activities.InformacionWebAvisoActivity
import es.beldevo.emt.activities.LineasActivity
import es.beldevo.emt.activities.MainActivity
import es.beldevo.emt.activities.MisParadasActivity
import es.beldevo.emt.model.NotificacionPush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.time.Clock
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

/** The lines, stops, favourites and push messages jobs, each from the app's start against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class LinesAreaTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun realClock() = StubServer.setClock(Clock.systemUTC())

        /** The server's time: today at 10:00 in Málaga, when every line runs. */
        val ten = LocalDate.now(ZoneId.of("Europe/Madrid")).atTime(10, 0).atZone(ZoneId.of("Europe/Madrid")).toInstant()
    }

    /**
     * The database helper outlives a test: no favourite of another test may be left, and the notices
     * come again from the server at the start, none read or accepted.
     */
    @Before
    fun noFavouritesNorNotices() {
        val helper = com.j256.ormlite.android.apptools.OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), app.database.EmtDatabaseHelper::class.java)
        helper.getFavoritaDao().deleteBuilder().delete()
        helper.getAvisoDao().deleteBuilder().delete()
        StubServer.setClock(Clock.fixed(ten, ZoneOffset.UTC))
    }

    private fun home() = AppDriver().start(4000)

    /** The codes of the stops of a line's screen whose [mark] (the bus, the user) shows. */
    private fun AppDriver.marked(mark: Int): List<String> {
        val list = activity.findViewById<android.widget.ListView>(android.R.id.list)
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .filter { it.findViewById<View>(mark).visibility == View.VISIBLE }.map { it.findViewById<TextView>(R.id.tvNumParada).text.toString() }
    }

    /** The texts of every row of the screen's list, also of the rows below the screen's end. */
    private fun AppDriver.listed(): List<String> {
        val list = activity.findViewById<android.widget.ListView>(android.R.id.list)
        return (0 until list.adapter.count).flatMap { i ->
            val row = list.adapter.getView(i, null, list)
            fun texts(v: View): List<String> = if (v is android.widget.TextView) listOf(v.text.toString())
                else if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()
            texts(row)
        }
    }

    private fun AppDriver.showsMinutes() = texts().any { Regex("^\\d+ min\\.$").matches(it) }

    @Test
    fun linesListShowsEveryLineAndOpensOne() {
        val driver = home().tap("homeLineas")
        assertTrue(driver.screen(), driver.activity is LineasActivity)
        for (name in listOf("Alameda - Hospital Norte", "Estación - Playa del Sol", "Campus - Plaza del Mercado")) {
            assertTrue(driver.screen(), driver.texts().contains(name))
        }
        driver.tap("Estación - Playa del Sol")
        assertTrue(driver.screen(), driver.activity is InformacionLineaActivity)
        assertTrue(driver.screen(), driver.texts().contains("Estación de Autobuses"))
    }

    @Test
    fun onDemandLinesShowOnlyOnDemandLinesTheirOneTimeHelpAndTheInfoPage() {
        // the help opens the info page the first time only (500 ms after the list shows)
        val driver = home().tap("homeLineasADemanda").later(600)
        assertTrue(driver.screen(), driver.activity is InformacionWebActivity)
        driver.back()
        assertTrue(driver.screen(), driver.activity is LineasActivity)
        // line U while its band (21:30-23:59) is open, otherwise the empty text; never a line without stops on demand
        assertTrue(driver.screen(), driver.texts().contains("Campus - Plaza del Mercado") || driver.texts().contains("No hay líneas a demanda activas"))
        assertFalse(driver.screen(), driver.texts().contains("Alameda - Hospital Norte"))
        driver.back().tap("homeLineasADemanda").later(600)
        assertTrue(driver.screen(), driver.activity is LineasActivity)
        // the menu's info page
        driver.menu("action_info")
        assertTrue(driver.screen(), driver.activity is InformacionWebActivity)
    }

    @Test
    fun aLineShowsBothDirectionsOpensAStopAndItsTimetable() {
        // the user stands at Avenida de la Rosaleda (104); the home screen reads the position once allowed
        val home = home()
        AppDriver.position(36.7289, -4.4265)
        val driver = home.allow().tap("homeLineas").tap("Alameda - Hospital Norte").waitFor(1500)
        assertTrue(driver.screen(), driver.activity is InformacionLineaActivity)
        assertTrue(driver.screen(), driver.listed().contains("Avenida de la Rosaleda"))
        // the stop nearest the user, and the stops that the server's buses have just left
        assertEquals(listOf("104"), driver.marked(R.id.ivUsuario))
        assertTrue(driver.screen(), driver.marked(R.id.ivBus).isNotEmpty())
        val line = driver.activity
        driver.tap("buttonSentido")
        assertTrue(driver.screen(), driver.activity === line)
        driver.tap("Calle Larga").waitFor(1000)
        assertTrue(driver.screen(), driver.activity is InformacionParadaActivity)
        driver.back()
        driver.tap("ibOpcionesHorarios").waitFor(2000)
        assertTrue(driver.screen(), driver.activity is HorariosActivity)
        assertTrue(driver.screen(), driver.texts().contains("Salidas desde Alameda Central"))
        assertTrue(driver.screen(), driver.texts().count { Regex("^\\d\\d:\\d\\d$").matches(it) } >= 2)
    }

    @Test
    fun theTimetableOfAPickedDateAndNoTimetableForADateNotPublishedYet() {
        val driver = home().tap("homeLineas").tap("Alameda - Hospital Norte").waitFor(1500).tap("ibOpcionesHorarios").waitFor(2000)
        // on Sundays line 1 leaves from 08:00 (06:30 on working days)
        val sunday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SUNDAY))
        driver.tap("buttonCambioCalendario").date(sunday)
        assertTrue(driver.screen(), driver.texts().any { it.startsWith(sunday.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))) })
        assertEquals(driver.screen(), "08:00", driver.texts().first { Regex("^\\d\\d:\\d\\d$").matches(it) })
        // the last departure's comment
        val list = driver.activity.findViewById<android.widget.ListView>(android.R.id.list)
        list.adapter.getView(list.adapter.count - 1, null, list).findViewById<View>(R.id.ivComentariosIda).performClick()
        assertTrue(driver.waitFor(300).texts().contains("Última salida"))
        driver.back()
        // the server publishes timetables 120 days ahead
        driver.tap("buttonCambioCalendario").date(LocalDate.now().plusDays(200))
        assertTrue(driver.screen(), driver.texts().contains(driver.activity.getString(R.string.no_hay_horario)))
    }

    @Test
    fun theGlobalNoticesAndALinesOpenTheirDetailWhichMarksItReadAndAccepted() {
        val driver = home().tap("homeLineas")
        driver.menu("action_notices")
        assertTrue(driver.screen(), driver.activity is AvisosActivity)
        assertTrue(driver.screen(), driver.texts().contains("Nuevas tarifas"))
        assertFalse(driver.screen(), driver.texts().contains("Obras en Calle Larga"))
        driver.tap("Nuevas tarifas")
        assertTrue(driver.screen(), driver.activity is InformacionAvisoActivity)
        val seen = EmtApp.dataService!!.findAvisoById(34)
        assertTrue(seen.isLeido && seen.isAceptadoFlag)
        driver.tap("masInformacion")
        assertTrue(driver.screen(), driver.activity is InformacionWebAvisoActivity)
        // a line's notices, from its screen
        driver.back().back().back().tap("Alameda - Hospital Norte").waitFor(1500).tap("ibOpcionesAvisoLinea")
        assertTrue(driver.screen(), driver.activity is AvisosActivity)
        assertTrue(driver.screen(), driver.texts().contains("Obras en Calle Larga"))
        assertFalse(driver.screen(), driver.texts().contains("Nuevas tarifas"))
    }

    @Test
    fun theSheetShowsANoticeNotAcceptedYetAcceptsItAndThenNoLonger() {
        val driver = home().submit("searchView", "103").waitFor(2000)
        assertTrue(driver.screen(), driver.activity is InformacionParadaActivity)
        assertTrue(driver.screen(), driver.texts().contains("Obras en Calle Larga"))
        driver.tap("ibAceptar")
        assertTrue(EmtApp.dataService!!.findAvisoById(31).isAceptadoFlag)
        assertFalse(driver.screen(), driver.texts().contains("Obras en Calle Larga"))
        // the stop's notices still list it
        driver.tap("ibAvisoParada")
        assertTrue(driver.screen(), driver.activity is AvisosActivity)
        assertTrue(driver.screen(), driver.texts().contains("Obras en Calle Larga"))
        driver.back().back().submit("searchView", "103").waitFor(2000)
        assertTrue(driver.screen(), driver.activity is InformacionParadaActivity)
        assertFalse(driver.screen(), driver.texts().contains("Obras en Calle Larga"))
    }

    @Test
    fun aStopShowsItsMinutesStarsItAndALineAndOpensItsPhoto() {
        val driver = home().submit("searchView", "101").waitFor(2000)
        assertTrue(driver.screen(), driver.activity is InformacionParadaActivity)
        assertTrue(driver.screen(), driver.showsMinutes())
        val repository = EmtApp.dataService!!
        driver.tap("ibParadaFavorita")
        assertTrue(repository.isParadaFavorita(101))
        driver.tap("ibLineaFavorita")
        assertTrue(repository.isFavoritaParadaLinea(101, 1))
        driver.tap("ibMasOpciones").tap("Fotografía de la parada")
        assertTrue(driver.screen(), driver.activity is FotoParadaActivity)
        // the walking route, in the maps app: from the user's position (none known: the centre) to the stop
        driver.back().tap("ibMasOpciones").tap("Cómo llegar a la parada")
        assertEquals("http://maps.google.com/maps?saddr=36.71787,-4.42262&daddr=36.7185,-4.423&dirflg=w", driver.others.last().dataString)
        // a line opens its screen
        driver.tap("11")
        assertTrue(driver.screen(), driver.activity is InformacionLineaActivity)
        assertTrue(driver.screen(), driver.texts().contains("Estación - Playa del Sol"))
    }

    @Test
    fun myStopsShowTheirLinesMinutesRenameAndRemove() {
        val driver = home().submit("searchView", "103").waitFor(1500)
        driver.tap("ibParadaFavorita").tap("ibLineaFavorita").back()
        driver.tap("homeMisParadas").waitFor(2000)
        assertTrue(driver.screen(), driver.activity is MisParadasActivity)
        // the stop row, then its line's row with its minutes
        assertTrue(driver.screen(), driver.texts().contains("Calle Larga"))
        assertTrue(driver.screen(), driver.find("tvNumLinea") != null)
        assertTrue(driver.screen(), driver.showsMinutes())
        // the refresh asks the server again: five minutes later, other minutes
        val minutes = (driver.find("tvTiempoEspera") as TextView).text.toString()
        StubServer.setClock(Clock.fixed(ten.plusSeconds(300), ZoneOffset.UTC))
        val refresh = ArrayList<View>().also { driver.activity.window.decorView.findViewsWithText(it, "Actualizar información", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        refresh.first().performClick()
        assertNotEquals(driver.waitFor(1500).screen(), minutes, (driver.find("tvTiempoEspera") as TextView).text.toString())
        // the stop's notices
        driver.tap("ibAvisoParada")
        assertTrue(driver.screen(), driver.activity is AvisosActivity)
        assertTrue(driver.screen(), driver.texts().contains("Obras en Calle Larga"))
        driver.back()
        // a name with a quote reaches the database too, and one with a dollar sign the list
        driver.tap("ibEditarParadaFavorita").type("editText", "Casa d'Ana").tap("Aceptar")
        assertTrue(driver.screen(), driver.texts().containsAll(listOf("Casa d'Ana", "103 Calle Larga")))
        assertEquals("Casa d'Ana", EmtApp.dataService!!.findFavoritas().first { it.id == "103/" }.nombre)
        driver.tap("ibEditarParadaFavorita").type("editText", "Bar 5$").tap("Aceptar")
        assertTrue(driver.screen(), driver.texts().contains("Bar 5$"))
        // removing the stop: gone from the database, and from the list when it is opened again
        driver.tap("ibParadaFavorita")
        assertFalse(EmtApp.dataService!!.isParadaFavorita(103))
        driver.back().tap("homeMisParadas").waitFor(1000)
        assertFalse(driver.screen(), driver.texts().contains("Bar 5$"))
    }

    @Test
    fun aPushMessageReachesTheOpenScreenAndATappedNotificationOpensIt() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("emtANDROID")
        val driver = home()
        // the start registered the device's token with the server, whose answer subscribes the topic
        assertTrue(FirebaseMessaging.getInstance().topics.contains("emtANDROID"))
        driver.push("Aviso de servicio", "Cambios en la línea 1", "http://www.transit.example/aviso.html")
        assertTrue(driver.screen(), driver.texts().contains("Cambios en la línea 1"))
        driver.tap("Ver")
        assertTrue(driver.screen(), driver.activity is InformacionNotificacionPushActivity)
        // a tapped tray notification hands the message to the home screen
        val app = RuntimeEnvironment.getApplication()
        val tray = Intent(app, AccionNotificacionLocalActivity::class.java)
            .putExtra("title", "Aviso").putExtra("body", "Nuevo horario").putExtra("mensajeLargo", "Horario de verano")
        val controller = Robolectric.buildActivity(AccionNotificacionLocalActivity::class.java, tray).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("Horario de verano", (next.getSerializableExtra("push") as NotificacionPush).textoLargo)
        controller.pause().stop()
        assertTrue(controller.get().isFinishing)
    }
}
