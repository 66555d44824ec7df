package es.beldevo.emt.recharge

import androidx.recyclerview.widget.RecyclerView
import es.beldevo.emt.AppDriver
import es.beldevo.emt.EmtApp
import es.beldevo.emt.activities.HistoricoRecargasActivity
import es.beldevo.emt.activities.RecargaFormActivity
import es.beldevo.emt.activities.RecargasActivity
import es.beldevo.emt.model.TarjetaEMT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home's "Recargas" → "Mis tarjetas": the saved cards, the card form, each card's sheet and its recharge history. */
@RunWith(RobolectricTestRunner::class)
class CardsTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    /** From home, with the saved cards of [cards] only (the database outlives a test in this class). */
    private fun openCards(vararg cards: TarjetaEMT): AppDriver {
        val driver = AppDriver().start(4000)
        val repository = EmtApp.dataService!!
        repository.findAllTarjetas().forEach { repository.deleteTarjeta(it.identificador) }
        cards.forEach { repository.addTarjeta(it) }
        driver.tap("homeRecargas").tap("bsViewRecargas")
        assertTrue(driver.screen(), driver.activity is RecargasActivity)
        return driver
    }

    /** The form in add mode, from the cards screen's add item. */
    private fun addCard(driver: AppDriver, name: String, number: String, control: String) {
        driver.menu("action_add")
        assertTrue(driver.screen(), driver.activity is RecargaFormActivity)
        driver.type("etNombre", name).type("etCodigo1", number).type("etCodigo2", control).tap("buGuardar")
    }

    @Test
    fun addEditAndDeleteCards() {
        val driver = openCards()
        assertTrue(driver.screen(), driver.texts().contains("No hay tarjetas guardadas"))

        // a mistake the form catches: the control digits are too short
        addCard(driver, "Bonobús de Ana", "10234567", "10")
        assertTrue(driver.screen(), driver.texts().contains("Tarjeta no válida"))
        driver.tap("Aceptar").type("etCodigo2", "1004").tap("buGuardar")
        assertTrue(driver.screen(), driver.activity is RecargasActivity)
        addCard(driver, "Abono de Luis", "10987654", "2107")
        assertTrue(driver.screen(), driver.activity is RecargasActivity)
        assertTrue(driver.screen(), driver.texts().containsAll(listOf("Bonobús de Ana", "10234567", "Abono de Luis", "2107")))

        // edit through the card's sheet
        driver.tap("Bonobús de Ana").tap("Editar tarjeta")
        assertTrue(driver.screen(), driver.activity is RecargaFormActivity)
        assertTrue(driver.screen(), driver.texts().containsAll(listOf("Bonobús de Ana", "10234567", "1004")))
        driver.type("etNombre", "Bonobús de casa").tap("buGuardar")
        assertTrue(driver.screen(), driver.activity is RecargasActivity)
        assertTrue(driver.screen(), driver.texts().contains("Bonobús de casa"))
        assertFalse(driver.screen(), driver.texts().contains("Bonobús de Ana"))

        // delete through the sheet, after confirming
        driver.tap("Abono de Luis").tap("Borrar tarjeta")
        assertTrue(driver.screen(), driver.texts().contains("¿Desea borrar esta tarjeta?"))
        driver.tap("Aceptar")
        assertFalse(driver.screen(), driver.texts().contains("Abono de Luis"))
        assertEquals(listOf("Bonobús de casa"), EmtApp.dataService!!.findAllTarjetas().map { it.nombre })
    }

    @Test
    fun aCardsHistoryShowsItsRechargesFromTheServer() {
        val driver = openCards(TarjetaEMT("102345671004").apply {
            nombre = "Bonobús de Ana"; numero = "10234567"; dd = "1004"; tipo = "Bonobús 10 viajes"
        })
        driver.tap("Bonobús de Ana").tap("Últimas recargas").waitFor(1500)
        assertTrue(driver.screen(), driver.activity is HistoricoRecargasActivity)
        // the card's recharges, newest first: at least the two of the server's data (other tests may add rejected
        // ones, the server outlives a test), all of this card and none of the other card's
        val list = driver.find("recycleview") as RecyclerView
        assertTrue(driver.screen(), list.adapter!!.itemCount >= 2)
        val texts = driver.texts()
        assertTrue(driver.screen(), texts.contains("1023 4567") && texts.contains("Bonobús 10 viajes"))
        assertFalse(driver.screen(), texts.contains("1098 7654"))
    }
}
