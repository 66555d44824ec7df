package es.beldevo.emt.recharge

import android.app.Activity
import app.core.PreferencesStore
import es.beldevo.emt.AppDriver
import es.beldevo.emt.EmtApp
import es.beldevo.emt.activities.RecargaNFCActivity
import es.beldevo.emt.activities.RecargaWebActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Home's "Recargas" → "Recarga NFC" with a MIFARE Classic card held to the phone (ShadowMifareCard):
 * the phone check, the card read with the service's keys and the server's consult, the choice of a
 * title, the block written to the card, the payment page that answers "not paid", and the not-paid
 * path that writes the card back and unblocks it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMifareCard::class])
class NfcRechargeTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }

        private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** The first card of the server's data (uid 3054198721, number 10234567, control digits 1004, "Bonobús 10 viajes"). */
    private val card = ShadowMifareCard.Card(hex("B60B5FC1"), hex("A0A1A2A3A4A5"), hex("B0B1B2B3B4B5"))

    @Test
    fun aRechargeThatIsNotPaidWritesTheCardBackAndUnblocksIt() {
        AppDriver.phone()
        val driver = AppDriver().start(4000)
        PreferencesStore.getInstance(driver.activity).setMifareClassicSupport(false) // not found compatible yet (the store outlives a test)
        driver.tap("homeRecargas").tap("bsViewRecargasNFC")
        assertTrue(driver.screen(), driver.activity is RecargaNFCActivity)

        // the phone check: a MIFARE Classic tag makes the phone compatible, then the reader opens
        driver.card(card, 500)
        assertTrue(driver.screen(), driver.texts().contains("Teléfono compatible"))
        driver.tap("Aceptar")
        val nfc = driver.activity as RecargaNFCActivity

        // the read: keys from the service, blocks from the card, the server's consult
        driver.card(card)
        assertTrue(driver.screen(), driver.texts().containsAll(listOf("10234567 1004", "3 viajes")))
        val block9 = card.blocks[9].copyOf()

        // a charge: the title list, then the block is written to the card and the payment page opens
        driver.tap("btnCharge")
        driver.tap("Bonobús 10 viajes").waitFor(3000)
        assertTrue(driver.screen(), driver.activity is RecargaWebActivity)
        assertTrue(String.format("%02X%02X", card.blocks[9][0], card.blocks[9][1]) == "B10C")
        assertEquals(listOf("Bonobús 10 viajes"), EmtApp.dataService!!.findAllTarjetas().map { it.tipo })

        // the payment page: prefilled with the card, paid, answered "not paid"
        val web = driver.activity as RecargaWebActivity
        browse(web, shadowOf(web.mWebView).lastLoadedUrl)
        val fields = injectedFields(web)
        assertEquals("10234567", fields["codigotarjeta"])
        assertEquals("1004", fields["digitocontrol"])
        browse(web, System.getProperty("emt.server") + "/mobile/realizarPago?codigotarjeta=" + fields["codigotarjeta"] +
            "&digitocontrol=" + fields["digitocontrol"] + "&tipobono=" + fields["tipobono"] + "&id_nfc=" + fields["id_nfc"])
        assertTrue(web.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        assertFalse(shadowOf(web).resultIntent.getBooleanExtra("result", true))

        // back in the NFC screen: the not-paid path writes the card back and unblocks it
        shadowOf(nfc).receiveResult(web.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        driver.waitFor(4000)
        assertTrue(driver.screen(), driver.activity === nfc)
        val shown = driver.texts().joinToString(" | ")
        assertTrue(shown, shown.contains("Pago no realizado") && shown.contains("Tarjeta desbloqueada"))
        assertArrayEquals(block9, card.blocks[9])
    }

    @Test
    fun aCardTheServiceDoesNotKnowIsRefusedAndNothingIsSaved() {
        AppDriver.phone()
        val driver = AppDriver().start(4000)
        PreferencesStore.getInstance(driver.activity).setMifareClassicSupport(true)
        driver.tap("homeRecargas").tap("bsViewRecargasNFC")
        assertTrue(driver.screen(), driver.activity is RecargaNFCActivity)
        driver.card(ShadowMifareCard.Card(hex("01020304"), hex("A0A1A2A3A4A5"), hex("B0B1B2B3B4B5")))
        assertTrue(driver.screen(), driver.texts().any { it.contains("Tarjeta no reconocida.") })
        assertTrue(EmtApp.dataService!!.findAllTarjetas().none { it.numero == "10234567" })
        driver.tap("Aceptar")
        assertTrue(driver.screen(), driver.activity !is RecargaNFCActivity)
    }
}
