/*
 * Runs a payment flow inside a WebView and keeps track of which of its pages have been reached.
 * onCreate sets up the WebView. PaymentWebViewClient then turns each loaded URL into a page name
 * with extractPageName, records it in pageHistory and updates the toolbar subtitle. paymentStep
 * turns the newest recorded page into a step code, which goes back as a canceled result when the
 * user leaves. The one-click dialogs save, reuse or clear a stored payment reference through
 * DataService and PreferencesStore. The oneClickUsed flag they set raises the step code by 10.
 */
package es.beldevo.emt.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.core.AppLog
import core.DataService
import app.core.PreferencesStore
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.PromptCallback
import es.beldevo.emt.R
import ui.listeners.WebAppInterface

/**
 * Base para todas las pantallas que mostrarán webs para realizar el pago
 */
abstract class AbstractPaymentWebActivity : BaseActivity() {
    /**
     * Used as the log tag by PaymentWebViewClient. It is lateinit, so a subclass must assign it
     * before the first page loads, or reading it throws.
     */
    lateinit var tag: String
    /**
     * Assigned in onCreate together with mProgress, so neither may be touched before
     * super.onCreate has run.
     */
    lateinit var mWebView: WebView
    lateinit var mProgress: ProgressBar
    /**
     * Holds page names in the order they were first seen, with no duplicates. It stays null until
     * the first onPageStarted creates it.
     */
    protected var pageHistory: ArrayList<String>? = null
    /**
     * Set only by the showOneClickDialog buttons. It stays true only when the stored reference was
     * decrypted and injected.
     */
    protected var oneClickUsed = false
    protected val backEnabled: Boolean = true

    companion object {}

    /**
     * These are the subclass-specific page names. They are compared for equality with
     * extractPageName results, both in paymentStep and in onPageStarted.
     */
    abstract val startPage: String
    abstract val instructionsPage: String
    abstract val finalPage: String
    /**
     * This text is shown in the confirmation dialog that onBackPressed opens once the 3-D Secure
     * result page has been reached.
     */
    abstract val exitMessage: String
    abstract val startSubtitle: String

    // Código del último paso de pago visitado; se suma 10 si se ha usado el oneClick
    protected val paymentStep: Int
        get() {
            // Only the last element of pageHistory counts. Because a revisited page keeps its
            // first position, that element is the newest page seen for the first time, not
            // necessarily the current one. For example, a history of [startPage, "realizarPago",
            // "pagoTarjeta"] gives 10003.
            val pasoActual: Int = if (pageHistory != null && pageHistory!!.size > 0) {
                when (pageHistory!![pageHistory!!.size - 1]!!) {
                    startPage -> 10001
                    "realizarPago" -> 10002
                    "pagoTarjeta" -> 10003
                    "Secure" -> 10004
                    "SerSvlSecureAutentica" -> 10005
                    "pago3DSecure" -> 10006
                    instructionsPage -> 10007
                    finalPage -> 10008
                    else -> 10000
                }
            } else {
                // A missing or empty history gives the same base code as an unrecognised page.
                10000
            }
            // For example, a last page of "pagoTarjeta" with oneClickUsed true gives 10003 + 10 =
            // 10013.
            return if (oneClickUsed) pasoActual + 10 else pasoActual
        }

    /**
     * Keeps the text after the last slash, up to the first ';' or, if there is none, the first
     * '?'. For example, ".../pay/realizarPago;sid=1?x=2" gives "realizarPago". It returns null
     * when the only slash is at index 0, when there is no slash, or when the URL ends with a
     * slash.
     */
    protected fun extractPageName(url: String): String? {
        var pageName: String? = null
        val startIndex = url.lastIndexOf("/")
        // When the text after the last slash is empty, pageName is reset to null so that an empty
        // name never reaches pageHistory.
        if (startIndex > 0) {
            pageName = url.substring(startIndex).replace("/", "")
            if (pageName.isNotEmpty()) {
                var endIndex = pageName.indexOf(";")
                // The check is strictly greater than 0, so a name that starts with ';' or '?' is
                // kept whole rather than cut to an empty string.
                if (endIndex > 0) {
                    pageName = pageName.substring(0, endIndex)
                } else {
                    endIndex = pageName.indexOf("?")
                    if (endIndex > 0) {
                        pageName = pageName.substring(0, endIndex)
                    }
                }
            } else {
                pageName = null
            }
        }
        return pageName
    }

    /**
     * The class is inner so that it can read and update the activity's tag, pageHistory and
     * toolbar. Subclasses can extend it because it is open.
     */
    open inner class PaymentWebViewClient : WebViewClient() {
        private val externalUrls = listOf(
            "http://info.transit.example/transit/webpage/condiciones_venta.pdf",
            "https://info.transit.example/transit/app/app_politica_privacidad.html",
            "http://info.transit.example/transit/webpage/funcionamiento.pdf"
        )

        /**
         * Only exact matches against the list open in another app. Any other URL returns false and
         * is left to the WebView.
         */
        private fun openExternalLink(url: String): Boolean {
            var handled = false
            if (externalUrls.contains(url)) {
                val intent = Intent(Intent.ACTION_VIEW)
                val lUrl = url.lowercase()
                // The case-insensitive ".pdf" check gives PDFs an explicit application/pdf type,
                // so a PDF viewer is picked to open them.
                if (lUrl.endsWith(".pdf")) {
                    intent.setDataAndType(Uri.parse(url), "application/pdf")
                } else {
                    intent.data = Uri.parse(url)
                }
                startActivity(intent)
                handled = true
            }
            return handled
        }

        override fun onPageFinished(view: WebView, url: String) {
            AppLog.debugDetails(tag, "onPageFinished", url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            AppLog.debugDetails(tag, "onPageStarted", url)
            // Names are recorded as pages start rather than finish, so paymentStep already
            // reflects a page that failed to complete.
            val pageName = extractPageName(url)
            if (pageHistory == null) {
                pageHistory = ArrayList()
            }
            // The contains check keeps names unique. Returning to an earlier page therefore does
            // not move it to the end.
            if (pageName != null && pageHistory != null && !pageHistory!!.contains(pageName)) {
                pageHistory?.add(pageName)
            }
            // Pages without a branch here, such as "pagoTarjeta", "SerSvlSecureAutentica" and
            // finalPage, keep whatever subtitle was set before.
            if (pageName == startPage) {
                reconfigureToolBar(null, startSubtitle)
            } else if (pageName == "realizarPago") {
                reconfigureToolBar(null, getString(R.string.recargas_subtitulo_pago_datos_pago))
            } else if (pageName == "Secure") {
                reconfigureToolBar(null, getString(R.string.recargas_subtitulo_pago_autenticacion))
            } else if (pageName == "pago3DSecure") {
                reconfigureToolBar(null, getString(R.string.recargas_subtitulo_pago_resultado_pago))
            } else if (pageName == instructionsPage) {
                reconfigureToolBar(null, getString(R.string.recargas_subtitulo_pago_instrucciones_finales))
            }
        }

        // Gestionamos aquí los enlaces externos
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Returning true stops the WebView from loading the URL because another app has been
            // launched for it. A null URL returns false and loads normally.
            return url?.let { openExternalLink(it) } ?: false
        }

        // Gestionamos aquí los enlaces externos
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
            // This overload serves newer platform versions. It uses the same exact-match rule as
            // the string overload.
            val url = request.url.toString()
            return openExternalLink(url)
        }
    }

    /**
     * Stores the value from DataService.chunk as the one-click data. If any step fails, it clears
     * both the stored values and the alias. It never asks the user anything.
     */
    protected fun storeReferenceAndRun(referenceReceived: String, runWhenClose: Runnable) {
        try {
            try {
                DataService.init(this@AbstractPaymentWebActivity)
                val encryptedReference = DataService.chunk(referenceReceived, 64)  // Encriptamos
                PreferencesStore.getInstance(this@AbstractPaymentWebActivity).saveOneClickValues(encryptedReference)
            } catch (cryptoEx: Exception) {
                PreferencesStore.getInstance(this@AbstractPaymentWebActivity)
                    .saveOneClickValues(null)
                PreferencesStore.getInstance(this@AbstractPaymentWebActivity)
                    .setOneClickAlias(null)
            }
        } finally {
            // Because this runs in finally, runWhenClose is posted to the UI thread whether the
            // save worked, failed or the clearing itself threw.
            runOnUiThread {
                runWhenClose.run()
            }
        }
    }

    override fun onBackPressed() {
        // The confirmation is only required once the 3-D Secure result page has been reached.
        // Before that, leaving is immediate.
        if (pageHistory!=null&& pageHistory!!.contains("pago3DSecure")){
            val exitMessage = exitMessage
            DialogHelper.getInstance().showConfirmDialog(this,
                getString(R.string.atencion),
                exitMessage, getString(R.string.continuar), "Terminar",object : DialogCallback(){
                    // Only onCancel is overridden. It returns the same canceled result as the
                    // direct branch below, with "result" set to false and the current paymentStep.
                    override fun onCancel() {
                        val intent = Intent()
                        intent.putExtra("result", false)
                        intent.putExtra("pasoDelPago", paymentStep)
                        setResult(RESULT_CANCELED, intent)
                        finish()
                    }

                })
        }else{
            val intent = Intent()
            intent.putExtra("result", false)
            intent.putExtra("pasoDelPago", paymentStep)
            setResult(RESULT_CANCELED, intent)
            finish()
        }

    }

    /**
     * Suppresses the API-level lint warning for the WebView settings calls below. setDefaultZoom
     * is only called on SDK 18 and lower.
     */
    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentViewId = R.layout.webview_activity
        setContentView(contentViewId)
        setTitleResource(R.string.recargas)
        mProgress = findViewById(R.id.pbWebview)
        mProgress.visibility = View.VISIBLE
        mWebView = findViewById(R.id.webview)
        // Exposes WebAppInterface to page scripts under the name "Mobile". This only has an effect
        // because JavaScript is enabled below.
        mWebView.addJavascriptInterface(WebAppInterface(this), "Mobile")
        if (Build.VERSION.SDK_INT <= 18) {
            mWebView.settings.setDefaultZoom(WebSettings.ZoomDensity.FAR)
        }
        mWebView.settings.setBuiltInZoomControls(true)
        mWebView.settings.setLoadWithOverviewMode(true)
        mWebView.getSettings().setJavaScriptEnabled(true)
        mWebView.settings.setUseWideViewPort(true)
        mWebView.setBackgroundColor(Color.TRANSPARENT)
        mWebView.setWebChromeClient(WebChromeClient())
    }


    /**
     * The toolbar home button goes through onBackPressed, so it gets the same confirmation and
     * canceled result as the back key.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(menuItem)
        }
    }

    /**
     * Shows a non-cancelable dialog offering to remember the payment reference. Every button path
     * ends by running runWhenClose on the UI thread: "no" saves nothing, "yes" saves and then asks
     * for an alias, and a failure clears everything and shows an error dialog.
     */
    protected fun showRegisterOneClickDialog(
        referenceReceived: String,
        runWhenClose: Runnable
    ) {
        val activity = this
        //LLamar al dialog para que lo active segun sea si o no
        //mensaje informativo para One-click
        val oneClickDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.atencion))
            .setMessage(getString(R.string.abstract_payment_activity_register_oneClick))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.si)) { _: DialogInterface?, _: Int ->
                try {
                    // The reference is saved before the alias prompt appears. Cancelling the
                    // prompt therefore keeps the reference with no alias set.
                    DataService.init(activity)
                    val encryptedReference = DataService.chunk(referenceReceived, 64) // Encriptamos
                    PreferencesStore.getInstance(activity).saveOneClickValues(encryptedReference)
                    // Si se acepta, se pide el alias
                    DialogHelper.getInstance().showPromptDialog(
                        activity, "Alias",
                        getString(R.string.abstract_payment_activity_alias_oneClick),
                        getString(R.string.promt_dialog_alias_hint_value), InputType.TYPE_CLASS_TEXT, 12,
                        true, object : PromptCallback {
                            // The alias entered is stored as typed. runWhenClose runs only after
                            // that.
                            override fun onConfirm(value: String) {
                                PreferencesStore.getInstance(activity).setOneClickAlias(value)
                                activity.runOnUiThread(Runnable { runWhenClose.run() })
                            }

                            override fun onCancel() {
                                activity.runOnUiThread(Runnable { runWhenClose.run() })
                            }
                        })
                } catch (cryptoEx: Exception) {
                    // The stored values and alias are both cleared, so no partially saved
                    // reference is left behind.
                    PreferencesStore.getInstance(activity).saveOneClickValues(null)
                    PreferencesStore.getInstance(activity).setOneClickAlias(null)
                    DialogHelper.getInstance().createBuilder(activity).setTitle(R.string.atencion).setCancelable(false)
                        .setMessage(
                            activity.getString(
                                R.string.abstract_payment_activity_register_oneClick_error
                            )
                        )
                        .setNeutralButton(R.string.continuar) { dialog: DialogInterface?, which: Int ->
                            activity.runOnUiThread(
                                Runnable { runWhenClose.run() }
                            )
                        }
                        .create().show()
                }
            }
            .setNegativeButton(getString(R.string.no)) { _: DialogInterface?, _: Int ->
                // Si no se acepta NO guardamos la información
                activity.runOnUiThread(Runnable { runWhenClose.run() })
            }
            .create()
        oneClickDialog.show()
    }

    /**
     * Asks whether to reuse the stored reference. It then loads javaScriptToLoad with
     * patternToReplace replaced, either by the decrypted reference or by an empty string when the
     * user declines or decryption fails.
     */
    protected fun showOneClickDialog(
        encryptedOneClick: Array<String?>,
        currentAlias: String?,
        javaScriptToLoad: String,
        patternToReplace: String
    ) {

        val activity = this
        val dialogoAviso = DialogHelper.getInstance().createBuilder(this)
        dialogoAviso.setTitle("Atención")
        // A non-blank alias is wrapped in spaces and quotes, for example "Casa" becomes " 'Casa'
        // ". Otherwise a single space keeps the sentence's words apart.
        val referencia = if (currentAlias != null && currentAlias.trim { it <= ' ' }.length > 0) " '$currentAlias' " else " "
        val message =
            String.format("¿Desea utilizar la referencia de pago%salmacenada en su dispositivo para el pago?", referencia)
        dialogoAviso.setMessage(message)
            .setCancelable(false) // Se oculta con click
            .setPositiveButton("Sí, utilizar") { dialog: DialogInterface?, which: Int ->
                try {
                    // Desencriptamos
                    DataService.init(activity)
                    val decryptedReference = StringBuilder()
                    // Each stored piece is decrypted on its own and the results are concatenated
                    // in array order to rebuild the reference.
                    for (s in encryptedOneClick) {
                        decryptedReference.append(DataService.decrypt(s))
                    }
                    // Set before loading, so paymentStep reports the +10 codes from then on. The
                    // catch below resets it if anything throws.
                    oneClickUsed = true
                    activity.mWebView.loadUrl(
                        javaScriptToLoad.replace(
                            patternToReplace,
                            decryptedReference.toString()
                        )
                    )
                } catch (cryptoEx: Exception) {
                    // On failure, the script is still loaded with an empty replacement so the page
                    // continues without the reference.
                    oneClickUsed = false
                    activity.mWebView.loadUrl(
                        javaScriptToLoad.replace(patternToReplace, "")
                    )
                }
            }
            .setNeutralButton("No") { dialog: DialogInterface?, which: Int ->
                oneClickUsed = false
                activity.mWebView.loadUrl(
                    javaScriptToLoad.replace(patternToReplace, "")
                )
            }
            .setNegativeButton("No, y borrar") { dialog: DialogInterface?, which: Int ->
                // Se borran los datos del oneClick
                oneClickUsed = false
                // Both the stored values and the alias are cleared, so the next payment will not
                // offer one-click.
                PreferencesStore.getInstance(activity).saveOneClickValues(null)
                PreferencesStore.getInstance(activity).setOneClickAlias(null)
                // Y se lanza el JS
                activity.mWebView.loadUrl(
                    javaScriptToLoad.replace(patternToReplace, "")
                )
            }.create().show()

    }
}
