/*
 * Opens the payment activity directly with the extras the NFC screen passes. Each page load is
 * then played through browse, and what the activity injected is read back with injectedFields,
 * because the Robolectric web view runs no network or script. Every test starts its own driver
 * from home against the server that AppDriver starts once for the class. The tests cover the offer
 * of a stored one-click card, the not-paid result, the link rules, and the JavaScript bridge.
 */
package es.beldevo.emt.recharge

import android.app.Activity
import android.content.Intent
import app.core.PreferencesStore
import es.beldevo.emt.AppDriver
import es.beldevo.emt.activities.LocalizadorActivity
import es.beldevo.emt.activities.RecargaWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ui.listeners.WebAppInterface

/**
 * The payment page (RecargaWebActivity on AbstractPaymentWebActivity), opened with the extras that
 * the NFC recharge screen, its only caller, gives it: the stored one-click reference and its
 * "No, y borrar", the links and the JavaScript bridge, and the result it returns.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentPageTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    private fun openPaymentPage(driver: AppDriver): RecargaWebActivity {
        // Every extra shows up later. Card 10987654 and control 2107 appear in the page fields,
        // title id 3 appears as tipobono, id 88123 appears in the payment URL, and the amount 2000
        // comes back as importeEMT.
        driver.activity.startActivity(Intent(driver.activity, RecargaWebActivity::class.java)
            .putExtra("id_recarga_nfc", 88123L)
            .putExtra("url", System.getProperty("emt.server") + "/mobile/recargaFromApp.html?nfc=true")
            .putExtra("num_tarjeta", "10987654").putExtra("digito_control", "2107")
            .putExtra("id_titulo_recarga", 3L).putExtra("op_preseleccionada", "Abono joven mensual").putExtra("importe", 2000))
        driver.waitFor(300)
        // The cast fails if the payment activity is not on top after the wait.
        return driver.activity as RecargaWebActivity
    }

    @Test
    fun theStoredOneClickReferenceIsOfferedAndNoYBorrarClearsIt() {
        val driver = AppDriver().start(4000)
        val preferences = PreferencesStore.getInstance(driver.activity)
        // Stores two saved values and an alias, which the page is expected to offer back by that
        // alias in quotes.
        preferences.saveOneClickValues(arrayOf("c2lmcmFkbzE=", "c2lmcmFkbzI="))
        preferences.setOneClickAlias("Visa de Ana")
        val web = openPaymentPage(driver)
        // The first load must go through browse, so that the activity's client sees the page
        // finish before the offer is checked.
        browse(web, shadowOf(web.mWebView).lastLoadedUrl)
        assertTrue(driver.screen(), driver.texts().any { it.contains("'Visa de Ana'") })
        driver.tap("No, y borrar")
        // A null list counts as empty, so the check holds whether clearing removes the values or
        // leaves none set.
        assertEquals(0, preferences.oneClickValues?.size ?: 0)
        assertTrue(preferences.oneClickAlias.isNullOrEmpty())
        // the card is still filled in, with no reference
        val fields = injectedFields(web)
        assertEquals("10987654", fields["codigotarjeta"])
        assertEquals("", fields["datos"])
    }

    @Test
    fun theNotPaidPageReturnsTheKoResult() {
        val driver = AppDriver().start(4000)
        val web = openPaymentPage(driver)
        browse(web, shadowOf(web.mWebView).lastLoadedUrl)
        val fields = injectedFields(web)
        assertEquals("2107", fields["digitocontrol"])
        assertEquals("3", fields["tipobono"])
        // Requests payment for the same card, title and NFC id. The server answers with the
        // not-paid page, and reaching that page makes the activity finish with its result.
        browse(web, System.getProperty("emt.server") + "/mobile/realizarPago?codigotarjeta=10987654&digitocontrol=2107&tipobono=3&id_nfc=88123")
        assertTrue(web.isFinishing)
        val result = shadowOf(web).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        // RESULT_OK together with result false means the activity closed normally but the payment
        // failed. The default of true makes a missing extra fail the check.
        assertFalse(result.getBooleanExtra("result", true))
        assertEquals("2000", result.getStringExtra("importeEMT"))
        assertEquals("0190", result.getStringExtra("Ds_Response"))
        assertEquals(11000, result.getIntExtra("pasoDelPago", 0))
    }

    @Test
    fun linksAndTheJavaScriptBridge() {
        val driver = AppDriver().start(4000)
        val web = openPaymentPage(driver)
        val client = shadowOf(web.mWebView).webViewClient
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the activities already started, so the next read returns only the one launched by
        // the PDF link.
        while (app.nextStartedActivity != null) { }
        // the conditions of sale open in a PDF viewer; the gateway's own pages stay in the web view
        assertTrue(client.shouldOverrideUrlLoading(web.mWebView, "http://info.transit.example/transit/webpage/condiciones_venta.pdf"))
        // The override returned true and started a viewer intent typed application/pdf.
        assertEquals("application/pdf", app.nextStartedActivity.type)
        assertFalse(client.shouldOverrideUrlLoading(web.mWebView, System.getProperty("emt.server") + "/mobile/realizarPago"))
        // the page's "Mobile" bridge opens the stops map and closes the payment page
        (shadowOf(web.mWebView).getJavascriptInterface("Mobile") as WebAppInterface).soloPostes()
        assertTrue(web.isFinishing)
        // The started intent names the map screen by its class name.
        assertEquals(LocalizadorActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }
}
