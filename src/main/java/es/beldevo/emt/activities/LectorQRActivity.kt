/*
 * Runs a camera QR scanner and routes each decoded text to an action. ZBar hands every scan to
 * handleResult, which trims it and passes it to processResult. processResult tries handleBusStop,
 * handleUrl, handlePhone and handleEmail in that order, and the first one that returns true claims
 * the text. Most outcomes show a dialog whose dismiss listener calls resumeScanning, so the next
 * code is read only after the user closes that dialog. A bus stop that is found opens its detail
 * screen and finishes this activity instead. The camera starts in onResume and stops in onPause.
 */
package es.beldevo.emt.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import app.core.AppLog
import me.dm7.barcodescanner.zbar.Result
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Parada
import me.dm7.barcodescanner.core.ViewFinderView
import me.dm7.barcodescanner.zbar.ZBarScannerView
import me.dm7.barcodescanner.core.IViewFinder
import java.net.MalformedURLException
import java.net.URL
import java.sql.SQLException
import java.util.Locale

class LectorQRActivity : BaseActivity(), ZBarScannerView.ResultHandler {

    /**
     * Created in onCreate and dereferenced with !! in resumeScanning, onPause and onResume, so
     * those must run after onCreate.
     */
    private var scannerView: ZBarScannerView? = null

    lateinit var context: EmtApp

    /**
     * Restarts the camera preview so the next code can be scanned; every dialog dismiss path and
     * the error path in processResult end here.
     */
    fun resumeScanning() {
        scannerView!!.resumeCameraPreview(this)
    }

    private fun dial(phone: String?) {
        if (phone != null) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call;
            // the "tel:" URI from the scan is passed through unchanged.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(phone)
            startActivity(intent)
        }
    }

    private fun handleEmail(result: String): Boolean {
        if (result.lowercase(Locale.getDefault()).startsWith("smtp:")) {
            var result = result
            result = result.substring(5)
            val index = result.indexOf(':')
            // If a colon is missing, indexOf returns -1 and substring throws; processResult
            // catches that, logs it and resumes scanning.
            val email = result.substring(0, index)
            var subAux = result.substring(index + 1)
            val index1 = subAux.indexOf(':')
            val subject = subAux.substring(0, index1)
            val text = subAux.substring(index1 + 1)

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(Intent.EXTRA_TEXT, text)
            // Setting type after data clears the data, so the chooser receives only the type and
            // the extras.
            emailIntent.type = "message/rfc822"

            startActivity(Intent.createChooser(emailIntent, "Email"))
            return true
        }
        return false
    }

    private fun handlePhone(phone: String): Boolean {
        if (phone.lowercase(Locale.getDefault()).startsWith("tel:")) {

            // This returns true even when no dialog can be shown, so later handlers never see the
            // text; scanning then stays paused because nothing resumes it.
            if (!isDestroyed && !isFinishing) {
                val dialog =
                        DialogHelper.getInstance().buildAlertDialog(
                                this,
                                null,
                                phone,
                                getString(R.string.llamar),
                                getString(R.string.cancelar),
                                object : DialogCallback() {
                                    override fun onConfirm() {
                                        dial(phone)
                                    }
                                })
                dialog.setOnDismissListener { resumeScanAfterPhoneDismiss(this, it) }
                dialog.show()
            }
            return true
        }
        return false
    }

    private fun handleUrl(result: String): Boolean {
        if (result.lowercase(Locale.getDefault()).startsWith("http://") ||
                        result.lowercase(Locale.getDefault()).startsWith("https://") ||
                        result.lowercase(Locale.getDefault()).startsWith("www.")
        ) {

            if (!isDestroyed && !isFinishing) {
                val dialog =
                        DialogHelper.getInstance().buildAlertDialog(
                                this,
                                null,
                                result,
                                getString(R.string.abrir_navegador),
                                getString(R.string.cancelar),
                                object : DialogCallback() {
                                    override fun onConfirm() {
                                        val browserIntent =
                                                Intent(Intent.ACTION_VIEW, Uri.parse(if (result.lowercase(Locale.getDefault()).startsWith("www.")) "http://$result" else result))
                                        startActivity(browserIntent)
                                    }
                                })
                dialog.setOnDismissListener { resumeScanAfterUrlDismiss(this, it) }
                dialog.show()
            }
            return true
        }
        return false
    }

    @SuppressLint("DefaultLocale")
    @Throws(MalformedURLException::class)
    private fun handleBusStop(result: String): Boolean {
        // Only http or https texts are examined. Anything else returns false and falls through to
        // the later handlers.
        if (URLUtil.isNetworkUrl(result)) {
            val url = URL(result.lowercase(Locale.getDefault()))
            val checkURL = URL("https://www.bus-company.example")
            // The link is rejected only when its host differs from the reference host and it also
            // lacks the reference prefix; any other network URL counts as a stop link.
            if (url.host != checkURL.host && !result.lowercase(Locale.getDefault()).startsWith("https://www.bus-company.example")) {
                return false
            }
            // The positions are found in the lowercased text but used on the original text.
            // "codparada" takes precedence when both names are present.
            var posCod = result.lowercase(Locale.getDefault()).indexOf("codparada")
            var posId = result.lowercase(Locale.getDefault()).indexOf("idparada")
            if (posCod != -1 || posId != -1) {
                val codigo: String
                if (posCod != -1) {
                    // Skips the name plus one separator character. Example: "...?codparada=123"
                    // gives "123"; a later parameter ("&...") is cut off.
                    posCod += "codparada".length + 1
                    codigo = result.substring(posCod).substringBefore('&')
                } else {
                    // Same extraction as above. For example, "...?idparada=45&x=1" gives "45".
                    posId += "idparada".length + 1
                    codigo = result.substring(posId).substringBefore('&')
                }
                var parada: Parada? = null
                // If the data service is missing or the lookup throws, parada stays null and the
                // not-found dialog is shown.
                val dataService = context.getOrInitDataService()
                if (dataService != null) {
                    try {
                        parada = dataService.findParadaByCod(codigo)
                    } catch (e: NumberFormatException) {
                        AppLog.logException(TAG, e)
                    } catch (e: SQLException) {
                        AppLog.logException(TAG, e)
                    }
                }
                if (parada == null) {

                    if (!isDestroyed && !isFinishing) {
                        val dialog =
                                DialogHelper.getInstance().buildAlertDialog(
                                        this,
                                        getString(R.string.titulo_parada_no_encontrada),
                                        getString(R.string.parada_no_encontrada))
                        dialog.setOnDismissListener { resumeScanAfterNotFoundDismiss(this, it) }
                        dialog.show()
                    }
                } else {
                    val intencionInformacion = Intent(context, InformacionParadaActivity::class.java)
                    intencionInformacion.putExtra("paradaActiva", parada)
                    startActivity(intencionInformacion)
                    // The activity finishes here, so no dismiss listener is needed to resume
                    // scanning.
                    finish()
                }
            } else {

                // This is a link on the reference site with no stop parameter, so the user is
                // offered the link in the browser.
                if (!isDestroyed && !isFinishing) {
                    val dialog =
                            DialogHelper.getInstance().buildAlertDialog(
                                    this,
                                    null,
                                    result,
                                    getString(R.string.abrir_navegador),
                                    getString(R.string.cancelar),
                                    object : DialogCallback() {
                                        override fun onConfirm() {
                                            val browserIntent =
                                                    Intent(Intent.ACTION_VIEW, Uri.parse(result))
                                            startActivity(browserIntent)
                                        }
                                    })
                    dialog.setOnDismissListener { resumeScanAfterLinkDismiss(this, it) }
                    dialog.show()
                }
            }
            return true
        }
        return false
    }



    // Callback para los resultados del escaneo
    override fun handleResult(rawResult: Result) {
        // Null contents are ignored; whitespace around the decoded text is stripped before
        // routing.
        rawResult.contents?.let { processResult(it.trim()) }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get Application
        context = application as EmtApp
        // Crear y configurar el escáner
        scannerView = CameraScannerView()

        // Habilitar flash si está disponible
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // On devices with a flash unit, the torch is switched on as soon as the scanner is set
            // up.
            scannerView!!.flash = true
        }

        // Establecer la vista de contenido
        setContentView(scannerView)

        // Configurar el título
        setToolbarTitle(getString(R.string.qr))
    }


    /**
     * A scanner view whose viewfinder has a themed square border with a transparent laser and
     * mask, so no dark area covers the rest of the preview.
     */
    private inner class CameraScannerView : ZBarScannerView(this@LectorQRActivity) {
        override fun createViewFinderView(context: Context): IViewFinder {
            return OverlayViewFinder(context).apply {
                setSquareViewFinder(true)
                setBorderColor(themeColor)
                setLaserColor(
                        ContextCompat.getColor(this@LectorQRActivity, android.R.color.transparent)
                )
                setMaskColor(
                        ContextCompat.getColor(this@LectorQRActivity, android.R.color.transparent)
                )
            }
        }

        private inner class OverlayViewFinder(context: Context) : ViewFinderView(context) {
            /**
             * The overlay is decoded and scaled to the framing rectangle on the first draw that
             * has one, then reused on every later draw.
             */
            private var overlayBitmap: Bitmap? = null

            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                // framingRect can be null before the view has been laid out; nothing is drawn over
                // it until then.
                if (framingRect == null) return

                val frameRect = framingRect
                if (overlayBitmap == null) {
                    val srcBitmap = BitmapFactory.decodeResource(resources, R.drawable.emt)
                    overlayBitmap =
                            Bitmap.createScaledBitmap(
                                    srcBitmap,
                                    frameRect.width(),
                                    frameRect.height(),
                                    false
                            )
                }

                // An alpha of 96 out of 255 draws the overlay at roughly 38% opacity, so the
                // camera preview shows through.
                val paint = Paint().apply { alpha = 96 }
                canvas.drawBitmap(
                        overlayBitmap!!,
                        frameRect.left.toFloat(),
                        frameRect.top.toFloat(),
                        paint
                )
            }

            /**
             * The empty override removes the moving laser line; the transparent laser color set
             * above has no effect once this is in place.
             */
            override fun drawLaser(canvas: Canvas) {
                // Se omite el dibujo por defecto
            }
        }
    }


    public override fun onPause() {
        super.onPause()
        scannerView!!.stopCamera()
    }

    public override fun onResume() {
        super.onResume()
        // The screen is locked to portrait, and the handler is registered before startCamera so
        // that the first result has a receiver.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Registrar este activity como handler
        scannerView!!.setResultHandler(this)
        scannerView!!.startCamera()
    }



    fun processResult(cadena: String) {

        try {
            // Short-circuit evaluation stops at the first handler that returns true, so the order
            // of the handlers decides which one claims a text that matches several patterns.
            val isResolved =
                    handleBusStop(cadena) ||
                            handleUrl(cadena) ||
                            handlePhone(cadena) ||
                            handleEmail(cadena)

            // Text that no handler claims is shown as-is in a plain dialog.
            if (!isResolved && !isDestroyed && !isFinishing) {
                val dialog =
                        DialogHelper.getInstance()
                                .buildAlertDialog(this, null, cadena)
                dialog.setOnDismissListener { resumeScanAfterDismiss(this, it) }
                dialog.show()
            }
        } catch (e: Exception) {
            AppLog.logException(TAG, e)
            resumeScanning()
        }
    }

    companion object {
        private const val TAG = "LectorQRA6Activity"

        /**
         * Each dismiss helper ignores the dialog argument and only resumes scanning on the given
         * activity.
         */
        private fun resumeScanAfterDismiss(activity: LectorQRActivity, unused: DialogInterface?) = activity.resumeScanning()

        private fun resumeScanAfterPhoneDismiss(activity: LectorQRActivity, unused: DialogInterface?) = activity.resumeScanning()

        private fun resumeScanAfterUrlDismiss(activity: LectorQRActivity, unused: DialogInterface?) = activity.resumeScanning()

        private fun resumeScanAfterLinkDismiss(activity: LectorQRActivity, unused: DialogInterface?) = activity.resumeScanning()

        private fun resumeScanAfterNotFoundDismiss(activity: LectorQRActivity, unused: DialogInterface?) = activity.resumeScanning()
    }
}
