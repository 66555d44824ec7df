/*
 * Runs the top-up payment flow inside a WebView. setupWebView reads the launching intent once,
 * installs RecargaWebViewClient and loads the given URL. The client then checks each finished
 * page's URL against startPage, instructionsPage and finalPage. On the start page it injects a
 * jQuery script that fills in the form. On the instructions or final page of an NFC top-up it
 * copies the URL's query parameters into a result intent, sets RESULT_OK and finishes. nfcRecharge
 * is set in onCreate and chooses the subtitle and exit message texts.
 */
package es.beldevo.emt.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import app.core.AppLog
import app.core.PreferencesStore
import es.beldevo.emt.R

class RecargaWebActivity : AbstractPaymentWebActivity() {

    /**
     * Intent extra keys read by onCreate and setupWebView; the launching code must put its extras
     * under these exact strings.
     */
    companion object {
        // Claves para el bundle
        private const val bundleUrl ="url"
        private const val bundleNumTarjeta ="num_tarjeta"
        private const val bundleDigitoControl ="digito_control"
        private const val bundleOpPreseleccionada ="op_preseleccionada"
        private const val bundleTituloRecarga ="id_titulo_recarga"
        private const val bundleIdNfcRecarga ="id_recarga_nfc"
        private const val byndleImporte ="importe"
    }

    /**
     * True only when the NFC top-up id extra is above zero; a missing extra gives -1 and so false.
     */
    private var nfcRecharge = false

    init {
        tag = RecargaWebActivity::class.java.simpleName
    }

    /**
     * These page names are matched as substrings of each finished URL, so surrounding paths or
     * query strings do not stop a match.
     */
    override val startPage: String get() {
        return "recargaFromAppSantander.html"
    }

    override val instructionsPage: String get() {
        return "recargaFromSantanderOK.html"
    }

    override val finalPage: String get() {
        return "recargaSantanderKO.html"
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        nfcRecharge= intent.getLongExtra(bundleIdNfcRecarga, -1L) > 0

        // Runs only on a fresh start: when the activity is recreated from saved state, this path
        // neither builds a client nor loads the URL.
        if (savedInstanceState == null) {
            setupWebView()
        }
    }

    /**
     * Holds the intent values captured at setup and injects them into pages; the fields are fixed
     * for the client's life.
     */
    private inner class RecargaWebViewClient : PaymentWebViewClient{

        private val idRecargaNfc: Long
        private val numTarjeta: String?
        private val digitoControl: String?
        private val opPreseleccionada: String?
        private val idTituloRecarga: Long
        private val importe: Int

        constructor(
            idRecargaNfc: Long,
            numTarjeta: String?,
            digitoControl: String?,
            opPreseleccionada: String?,
            idTituloRecarga: Long,
            importe: Int
        )
        {
            this.idRecargaNfc = idRecargaNfc
            this.numTarjeta = numTarjeta
            this.digitoControl = digitoControl
            this.opPreseleccionada = opPreseleccionada
            this.idTituloRecarga = idTituloRecarga
            this.importe = importe
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            view.visibility = View.VISIBLE

            if (mProgress.isShown) {
                mProgress.visibility = View.GONE
            }

            // NFC branch, where idRecargaNfc differs from the -1 default. The script appends a new
            // option to #tipobono built from the preselected title, id and amount, selects it and
            // refreshes the select menu, so the title is set without the user picking it.
            if (-1L != idRecargaNfc && url.contains(startPage)) {
                var auxFunctionCall =
                    "javascript:\$('#codigotarjeta').val('#codigo1#'); " +
                        "\$('#digitocontrol').val('#codigo2#'); " +
                        "\$('#tipobono').append(\$('<option>'," +
                        "{text: '#nombreTitulo#', value: '#idTitulo#'})); " +
                        "\$('#tipobono option:last').attr('data-euros', '#importeTitulo#');" +
                        "\$('#tipobono option:last').attr('selected', 'selected');" +
                        "\$('#tipobono').selectmenu('refresh', true);" +
                        "\$('#id_nfc').val('#id_nfc#'); " +
                        "\$('#datos').val('#referenciaoneclick#');"

                // Tokens are replaced by plain text substitution; a null card number or check
                // digit becomes the literal text null.
                auxFunctionCall = auxFunctionCall.replace("#codigo1#", numTarjeta.toString())
                auxFunctionCall = auxFunctionCall.replace("#codigo2#", digitoControl.toString())
                auxFunctionCall =
                    auxFunctionCall.replace("#nombreTitulo#", opPreseleccionada.toString())
                auxFunctionCall = auxFunctionCall.replace("#idTitulo#", idTituloRecarga.toString())
                auxFunctionCall = auxFunctionCall.replace("#importeTitulo#", importe.toString())
                // For example, idRecargaNfc 42 and importe 150 turn #id_nfc# into 42 and
                // #importeTitulo# into 150.
                auxFunctionCall = auxFunctionCall.replace("#id_nfc#", idRecargaNfc.toString())

                val preferencesStore = PreferencesStore.getInstance(this@RecargaWebActivity)
                val oneClickPaynetId = preferencesStore.oneClickValues
                val oneClickTranslatedMessage = preferencesStore.oneClickAlias

                // If back is enabled and a one-click value is stored, the script goes to
                // showOneClickDialog with #referenciaoneclick# still unfilled. Otherwise the token
                // is blanked, oneClickUsed is cleared and the script runs at once.
                if (backEnabled && oneClickPaynetId != null && oneClickPaynetId.isNotEmpty()) {
                    showOneClickDialog(
                        oneClickPaynetId,
                        oneClickTranslatedMessage,
                        auxFunctionCall,
                        "#referenciaoneclick#"
                    )
                } else {
                    oneClickUsed = false
                    val jsFunctionCallFinalWithoutOneClick =
                        auxFunctionCall.replace("#referenciaoneclick#", "")
                    mWebView.loadUrl(jsFunctionCallFinalWithoutOneClick)
                }
            } else if (url.contains(startPage)) {
                // On the non-NFC start page, fills in the card number and check digit, then calls
                // validateTarjeta with the joined code and the preselected option.
                var auxFunctionCall =
                    "javascript:\$('#codigotarjeta').val('#codigo1#'); " +
                        "\$('#digitocontrol').val('#codigo2#'); " +
                        "validateTarjeta(JSON.stringify(new Tarjeta(\$('#codigotarjeta').val()" +
                        " + \$('#digitocontrol').val())),'#opPreseleccionada#');"

                auxFunctionCall = auxFunctionCall.replace("#codigo1#", numTarjeta.toString())
                auxFunctionCall = auxFunctionCall.replace("#codigo2#", digitoControl.toString())
                auxFunctionCall =
                    auxFunctionCall.replace("#opPreseleccionada#", opPreseleccionada.toString())

                mWebView.loadUrl(auxFunctionCall)
            } else if (-1L != idRecargaNfc &&
                url.contains(instructionsPage) &&
                url.contains("referenciaEMT")
            ) {
                // This branch is tested before the referenciaTarj branch, so an NFC instructions
                // URL that carries both parameters is handled here.
                val returnIntent = Intent()

                val uri = Uri.parse(url)
                // The URL must carry Ds_Response as an integer, or the !! or toInt call throws.
                // Values from 0 to 99 count as success: 0000 parses to 0 and gives true, 0190
                // parses to 190 and gives false.
                val paynetResult = uri.getQueryParameter("Ds_Response")!!.toInt()

                if (paynetResult in 0..99) {
                    returnIntent.putExtra("result", true)
                } else {
                    returnIntent.putExtra("result", false)
                }

                returnIntent.putExtra("importeEMT", uri.getQueryParameter("importeEMT"))
                returnIntent.putExtra("referenciaEMT", uri.getQueryParameter("referenciaEMT"))
                returnIntent.putExtra("referenciaTPV", uri.getQueryParameter("referenciaTPV"))
                returnIntent.putExtra("Ds_Response", uri.getQueryParameter("Ds_Response"))
                val newReference = uri.getQueryParameter("referenciaTarj")

                // Setting the result and finishing are wrapped in one Runnable, so they can be
                // handed to the one-click helpers and run after them.
                val update = ResultRunnable(this@RecargaWebActivity, returnIntent, view)

                // With no new card reference, or when the activity is already finishing, the
                // result is delivered at once. Otherwise the reference is offered for registration
                // if one-click was not used, or stored directly if it was; both paths get update
                // to run.
                if (newReference.isNullOrEmpty() || isFinishing) {
                    runOnUiThread(update)
                } else {
                    if (!oneClickUsed) {
                        showRegisterOneClickDialog(newReference, update)
                    } else {
                        storeReferenceAndRun(newReference, update)
                    }
                }
            } else if (url.contains(instructionsPage) && url.contains("referenciaTarj")){
                // Sin accion en este caso
            } else if (-1L != idRecargaNfc &&
                url.contains(finalPage) &&
                url.contains("referenciaEMT")
                ) {
                val returnIntent = Intent()

                val uri = Uri.parse(url)

                returnIntent.putExtra("result", false)
                returnIntent.putExtra("importeEMT", uri.getQueryParameter("importeEMT"))
                returnIntent.putExtra("referenciaEMT", uri.getQueryParameter("referenciaEMT"))
                returnIntent.putExtra("referenciaTPV", uri.getQueryParameter("referenciaTPV"))
                returnIntent.putExtra("Ds_Response", uri.getQueryParameter("Ds_Response"))
                // Payment step code: 11000 by default, 11002 if the history contains pagoTarjeta,
                // and 11004 if it contains pago3DSecure, with the later check winning. Ten is
                // added when one-click was used, so a history with both names plus one-click gives
                // 11014.
                var paso = 11000
                if (pageHistory != null) {
                    if (pageHistory!!.contains("pagoTarjeta")) {
                        paso = 11002
                    }
                    if (pageHistory!!.contains("pago3DSecure")) {
                        paso = 11004
                    }
                }
                returnIntent.putExtra("pasoDelPago", if (oneClickUsed) paso + 10 else paso)

                // Unlike the success branch, this branch finishes at once with result false,
                // whatever card reference the URL carries.
                setResult(Activity.RESULT_OK, returnIntent)
                view.stopLoading()
                finish()
            }
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler,
            error: SslError?
        ) {
            // Un error SSL cancela siempre la carga: la página de pago solo se abre con un
            // certificado verificado
            handler.cancel()
        }

        /**
         * Keeps a fixed order: setResult runs before finish so the caller receives the intent, and
         * stopLoading halts the current load while the activity closes.
         */
        private inner class ResultRunnable(
            private val activity: RecargaWebActivity,
            private val intent: Intent,
            private val view: WebView
        ) : Runnable {
            override fun run() {
                activity.setResult(Activity.RESULT_OK, intent)
                view.stopLoading()
                activity.finish()
            }
        }
    }

    @SuppressLint("NewApi", "SetJavaScriptEnabled")
    private fun setupWebView() {
        // Missing extras fall back to defaults: no NFC id gives -1, which selects the non-NFC
        // script, and a missing title id or amount gives 0.
        val url = intent.getStringExtra(bundleUrl)
        val numTarjeta = intent.getStringExtra(bundleNumTarjeta)
        val digitoControl = intent.getStringExtra(bundleDigitoControl)
        val opPreseleccionada = intent.getStringExtra(bundleOpPreseleccionada)
        val idTituloRecarga = intent.getLongExtra(bundleTituloRecarga, 0)
        val idRecargaNfc = intent.getLongExtra(bundleIdNfcRecarga, -1)
        val importe = intent.getIntExtra(byndleImporte, 0)

        mWebView.webViewClient = RecargaWebViewClient(
            idRecargaNfc,
            numTarjeta,
            digitoControl,
            opPreseleccionada,
            idTituloRecarga,
            importe
        )

        if (url != null) {
            mWebView.loadUrl(url)
        }

        AppLog.logWarningDetails(
            "RecargaWebActivity",
            "cargarPagina",
            "Redirigiendo a la pagina mobile de recargas"
        )
    }

    override val startSubtitle: String get() {
        return if (nfcRecharge) {
            getString(R.string.recargas_subtitulo_pago_condiciones)
        } else {
            getString(R.string.recargas_subtitulo_pago_titulo_a_cargar)
        }
    }

    override val exitMessage: String get() {
        return if (nfcRecharge) {
            getString(R.string.recarga_web_activity_onback_pressed_nfc)
        } else {
            getString(R.string.recarga_web_activity_onback_pressed)
        }
    }
}
