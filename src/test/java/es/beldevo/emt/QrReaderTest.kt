package es.beldevo.emt

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import es.beldevo.emt.activities.InformacionParadaActivity
import es.beldevo.emt.activities.LectorQRActivity
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.CameraWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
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

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Shows the camera a QR code of [text] (one NV21 preview frame) and lets the screen answer. */
    private fun show(driver: AppDriver, text: String) {
        val scanner = views(driver.activity.window.decorView).first { it is BarcodeScannerView }
        val wrapper = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }.get(scanner) as CameraWrapper
        val size = wrapper.mCamera.parameters.previewSize
        val side = minOf(size.width, size.height)
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            frame[y * size.width + x] = if (x < side && y < side && code[x, y]) 0 else 255.toByte()
        }
        shadowOf(wrapper.mCamera).invokePreviewCallback(frame)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogText(): String = ShadowDialog.getLatestDialog().let { d -> views(d.window!!.decorView).filterIsInstance<android.widget.TextView>().joinToString(" | ") { it.text } }

    private fun pressInDialog(button: String) {
        val d = ShadowDialog.getLatestDialog()
        views(d.window!!.decorView).filterIsInstance<android.widget.TextView>().first { it.text.toString().equals(button, true) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the reader with the home's QR button, the camera permission granted, and starts the camera's preview. */
    private fun openReader(driver: AppDriver) {
        driver.tap("homeLectorQR")
        val request = shadowOf(driver.activity).lastRequestedPermission
        driver.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        driver.waitFor(1500)
        assertTrue(driver.screen(), driver.activity is LectorQRActivity)
        val preview = views(driver.activity.window.decorView).first { it is SurfaceView } as SurfaceView
        val holder = shadowOf(preview).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // (Robolectric's holder has no Surface, on which the library starts the preview on a change)
        (preview as me.dm7.barcodescanner.core.CameraPreview).showCameraPreview()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachKindOfCodeGetsItsAnswerAndAStopsCodeOpensTheStop() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val driver = AppDriver().start(4000)
        openReader(driver)

        // an unknown stop says so
        show(driver, "https://www.bus-company.example/parada?codParada=999&lang=es")
        assertTrue(dialogText(), dialogText().contains("No existe ninguna parada con ese código"))
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        // a web address offers the browser
        show(driver, "https://www.example.org/horarios")
        assertTrue(dialogText(), dialogText().contains("https://www.example.org/horarios"))
        pressInDialog("Abrir en el navegador")
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.example.org/horarios", browser.dataString)

        // a phone number the dialer
        show(driver, "tel:+34952000000")
        pressInDialog("Llamar")
        val dialer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dialer.action)
        assertEquals("tel:+34952000000", dialer.dataString)

        // anything else is shown as it is
        show(driver, "Feliz viaje")
        assertTrue(dialogText(), dialogText().contains("Feliz viaje"))
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        // a mail address the mail chooser (which leaves the reader)
        show(driver, "SMTP:ana@example.com:Horarios:Hola")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("ana@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Horarios", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        driver.back()
        assertTrue(driver.screen(), driver.activity !is LectorQRActivity)
        openReader(driver)

        // a stop's code, with the parameters after it, opens that stop
        show(driver, "https://www.bus-company.example/parada?codParada=302&lang=es")
        driver.waitFor(500)
        assertTrue(driver.screen(), driver.activity is InformacionParadaActivity)
        assertTrue(driver.screen(), driver.texts().any { it.contains("Avenida de la Estación") })
    }
}
