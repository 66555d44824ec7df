/*
 * Shows a ticket payment page in the base class's WebView. The activity reads the purchase details
 * from its intent, installs TicketQRWebViewClient with them and loads the given URL; if the
 * details don't pass hasNoNulls, it returns RESULT_CANCELED. The client reacts as each page
 * finishes loading. On the start page it fills the form through injected JavaScript, sometimes by
 * way of a one-click dialog. On the success page it returns the payment references and may offer
 * to store a card reference. On the failure page it returns a step code. A load error on the main
 * frame blanks the view and shows a dialog that cancels the activity.
 */
package es.beldevo.emt.zalvoto

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import app.core.AppLog
import app.core.PreferencesStore
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.ui.hasNoNulls
import es.beldevo.emt.R
import es.beldevo.emt.activities.AbstractPaymentWebActivity

class PayTicketQRActivity : AbstractPaymentWebActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity skips reading the intent, so the client is set and the URL loaded
        // only on first creation.
        if (savedInstanceState == null) {
            initFromIntent()
        }
        setTitleResource(R.string.zalvoTo)
    }

    private fun initFromIntent() {
        val url = intent.getStringExtra("url")
        // A null or empty device extra becomes "na", so deviceParam itself is never null.
        val deviceParam = intent.getStringExtra("device").let { if (it.isNullOrEmpty()) "na" else it }
        val title = intent.getStringExtra("title")
        val titleName = intent.getStringExtra("titleName")
        val ticketNumber = intent.getStringExtra("ticketNumber")
        val price = intent.getStringExtra("price")

        if (listOf(deviceParam, title, titleName, ticketNumber, price).hasNoNulls()) {
            mWebView.webViewClient = TicketQRWebViewClient(
                deviceParam,
                ticketNumber,
                title,
                titleName,
                price
            )
            // With no url extra the client is still installed, but nothing is loaded.
            url?.let { mWebView.loadUrl(it) }
            AppLog.info(tag, "Redirigiendo a la página mobile de recargas")
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override val exitMessage: String get() = getString(R.string.tickets_activity_onback_pressed)

    override val startPage: String get() {
        return "recargaFromAppQR.html"
    }

    /**
     * Arriving at this page with referenciaEMT in the URL ends the activity with result false,
     * while reaching instructionsPage is treated as success.
     */
    override val finalPage: String get() {
        return "compraBilleteQRSantanderKO"
    }

    override val instructionsPage: String get() {
        return "compraBilleteQRSantanderOK"
    }

    override val startSubtitle: String get() {
        return getString(R.string.tickets_subtitle_conditions)
    }

    companion object {}

    init {
        // Set in the initializer so the tag is ready before onCreate logs with it.
        tag = PayTicketQRActivity::class.java.simpleName
    }

    inner class TicketQRWebViewClient(
        private val device: String,
        private val ticketNumber: String?,
        private val title: String?,
        private val titleName: String?,
        private val price: String?
    ) : PaymentWebViewClient() {

        private val blankHtml = "<html><body style=\"background-color:#fff;\"></body></html>"
        /**
         * Built once per client. Confirming it cancels and closes the activity.
         */
        private val errorDialog: AlertDialog = DialogHelper.getInstance().buildAlertDialog(
            this@PayTicketQRActivity, getString(R.string.aviso),
            getString(R.string.error_inesperado), getString(R.string.aceptar),
            null,
            object : DialogCallback() {
                override fun onConfirm() {
                    this@PayTicketQRActivity.setResult(Activity.RESULT_CANCELED)
                    this@PayTicketQRActivity.finish()
                }

                override fun onCancel() {}
            }
        )

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            view.visibility = View.VISIBLE
            if (mProgress.isShown) {
                mProgress.visibility = View.GONE
            }
            // Pages are matched by substring, so query strings and full paths still match.
            if (url.contains(startPage)) {
                // Each placeholder is replaced by a value passed through escapeJs. Calling
                // toString() on a null String? yields the text "null".
                var script = ("javascript:\$('#deviceId').val('#deviceId#');\$('#ticketNumber').val('#ticketNumber#');" +
                        "\$('#title').val('#title#');\$('#titleName').val('#titleName#');" +
                        "\$('#price').val('#price#');\$('#datos').val('#referenciaoneclick#');")
                    .replace("#deviceId#", escapeJs(device.toString()))
                    .replace("#ticketNumber#", escapeJs(ticketNumber.toString()))
                    .replace("#title#", escapeJs(title.toString()))
                    .replace("#titleName#", escapeJs(titleName.toString()))
                    .replace("#price#", escapeJs(price.toString()))

                val oneClickValues = PreferencesStore.getInstance(this@PayTicketQRActivity).oneClickValues
                val tag = PreferencesStore.getInstance(this@PayTicketQRActivity).oneClickAlias
                // When one-click is offered, the script goes to showOneClickDialog with the
                // #referenciaoneclick# placeholder still unfilled. Otherwise the placeholder is
                // emptied and the script runs at once.
                if (backEnabled && oneClickValues != null && oneClickValues.isNotEmpty()) {
                    showOneClickDialog(oneClickValues, tag, script, "#referenciaoneclick#")
                } else {
                    oneClickUsed = false
                    script = script.replace("#referenciaoneclick#", "")
                    mWebView.loadUrl(script)
                }
            } else if (url.contains(instructionsPage) && url.contains("referenciaEMT")) {
                val intent = Intent()
                val uri = Uri.parse(url)
                val responseCode = uri.getQueryParameter("Ds_Response")!!.toInt()
                // A Ds_Response from 0 to 99 counts as success. For example, "0000" parses to 0
                // and gives true, while 190 gives false.
                intent.putExtra("result", responseCode in 0..99)

                intent.putExtra("importeEMT", uri.getQueryParameter("importeEMT"))
                intent.putExtra("referenciaEMT", uri.getQueryParameter("referenciaEMT"))
                intent.putExtra("referenciaTPV", uri.getQueryParameter("referenciaTPV"))
                intent.putExtra("Ds_Response", uri.getQueryParameter("Ds_Response"))

                val ref = uri.getQueryParameter("referenciaTarj")

                // Finishing is wrapped in a Runnable so the one-click branches below can run it
                // after their own step.
                val run = Runnable { finishWithResult(this@PayTicketQRActivity, intent, view) }

                // With no card reference the activity finishes straight away. If one-click was not
                // used, the user is offered to register the reference. If it was used, the
                // reference is stored and then the activity finishes.
                if (ref.isNullOrEmpty()) {
                    runOnUiThread(run)
                } else if (!oneClickUsed) {
                    showRegisterOneClickDialog(ref, run)
                } else {
                    storeReferenceAndRun(ref, run)
                }
            } else if (url.contains(finalPage) && url.contains("referenciaEMT")) {
                val intent = Intent()
                val uri = Uri.parse(url)
                intent.putExtra("result", false)
                intent.putExtra("importeEMT", uri.getQueryParameter("importeEMT"))
                intent.putExtra("referenciaEMT", uri.getQueryParameter("referenciaEMT"))
                intent.putExtra("referenciaTPV", uri.getQueryParameter("referenciaTPV"))
                intent.putExtra("Ds_Response", uri.getQueryParameter("Ds_Response"))

                // The step code starts at 11000 and becomes 11002 when the page history contains
                // pagoTarjeta. It becomes 11004 when the history contains pago3DSecure, and that
                // check wins if both appear. One-click adds 10, so a 3DSecure failure with
                // one-click gives 11014.
                var pasoDelPago = 11000
                pageHistory?.let {
                    if (it.contains("pagoTarjeta"))
                        pasoDelPago = 11002
                    if (it.contains("pago3DSecure"))
                        pasoDelPago = 11004
                }

                intent.putExtra("pasoDelPago", if (!oneClickUsed) pasoDelPago else pasoDelPago + 10)

                setResult(Activity.RESULT_OK, intent)
                view.stopLoading()
                finish()
            }
        }

        private fun escapeJs(value: String): String {
            val sb = StringBuilder(value.length)
            for (c in value) {
                if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == ' ' || c == '.' || c == ',' || c == '-' || c == '_') {
                    sb.append(c)
                } else {
                    sb.append(String.format("\\u%04x", c.toInt()))
                }
            }
            return sb.toString()
        }

        private fun finishWithResult(activity: PayTicketQRActivity, data: Intent, view: WebView) {
            activity.setResult(Activity.RESULT_OK, data)
            view.stopLoading()
            activity.finish()
        }

        /**
         * This is the older error callback, which fires only for main-page failures. It swaps the
         * page for a blank white one and shows the error dialog.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            if (view != null) {
                view.loadData(blankHtml, "text/html", "UTF-8")
            }
            errorDialog.show()
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures are handled. Failed images or scripts inside a page are
            // ignored.
            if (request.isForMainFrame) {
                if (view != null) {
                    view.loadData(blankHtml, "text/html", "UTF-8")
                }
                errorDialog.show()
            }
        }
    }
}
