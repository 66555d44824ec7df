package es.beldevo.emt

import android.Manifest
import android.content.Intent
import android.os.Looper
import es.beldevo.emt.activities.InformacionParadaActivity
import es.beldevo.emt.activities.LectorQRActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The QR reader (LectorQRActivity), opened from the home's QR button: the run shows the camera
 * QR codes (Robolectric's camera hands the preview frames to the scanner, whose stand-in decodes
 * them with ZXing); each kind of text gets its answer, and a stop's QR opens that stop.
 */
@RunWith(RobolectricTestRunner::class)
class QrReaderTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the reader with the home's QR button, the camera permission granted. */
    private fun openReader(driver: AppDriver) {
        driver.tap("homeLectorQR").allow().waitFor(500)
        assertTrue(driver.screen(), driver.activity is LectorQRActivity)
    }

    @Test
    fun eachKindOfCodeGetsItsAnswerAndAStopsCodeOpensTheStop() {
        AppDriver.phone()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val driver = AppDriver().start(4000)
        openReader(driver)

        // an unknown stop says so
        driver.scan("https://www.bus-company.example/parada?codParada=999&lang=es")
        assertTrue(driver.screen(), driver.texts().any { it.contains("No existe ninguna parada con ese código") })
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        // a web address offers the browser
        driver.scan("https://www.example.org/horarios")
        assertTrue(driver.screen(), driver.texts().any { it.contains("https://www.example.org/horarios") })
        driver.tap("Abrir en el navegador")
        val browser = driver.others.last()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.example.org/horarios", browser.dataString)

        // a phone number the dialer
        driver.scan("tel:+34952000000")
        driver.tap("Llamar")
        val dialer = driver.others.last()
        assertEquals(Intent.ACTION_DIAL, dialer.action)
        assertEquals("tel:+34952000000", dialer.dataString)

        // anything else is shown as it is
        driver.scan("Feliz viaje")
        assertTrue(driver.screen(), driver.texts().any { it.contains("Feliz viaje") })
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        // a mail address the mail chooser (which leaves the reader)
        driver.scan("SMTP:ana@example.com:Horarios:Hola")
        val chooser = driver.others.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("ana@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Horarios", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        driver.back()
        assertTrue(driver.screen(), driver.activity !is LectorQRActivity)
        openReader(driver)

        // a stop's code, with the parameters after it, opens that stop
        driver.scan("https://www.bus-company.example/parada?codParada=302&lang=es")
        driver.waitFor(500)
        assertTrue(driver.screen(), driver.activity is InformacionParadaActivity)
        assertTrue(driver.screen(), driver.texts().any { it.contains("Avenida de la Estación") })
    }
}
