/*
 * Shows the web page named by the "url" extra in a WebView, titled with the "cod_parada" stop
 * code, and hides the action bar in landscape. onCreate marks whether the activity is being
 * recreated before calling loadPage, which then skips the load so the WebView state saved in
 * onSaveInstanceState can come back in onRestoreInstanceState. PageLoadClient hides the progress
 * bar and zooms fully out once the page finishes.
 */
package es.beldevo.emt.activities

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.dialogs.ThemeHelper
import es.beldevo.emt.R

class FotoParadaActivity : BaseActivity() {

    /** the web view */
    private var webView: WebView? = null

    /** the progress bar to show the loading process */
    lateinit var mProgress: ProgressBar

    /** true while the activity is recreated from saved state */
    private var restoring = false

    @SuppressLint("NewApi")
    private fun loadPage() {
        val url = intent.getStringExtra("url")
        val cod_parada = intent.getStringExtra("cod_parada")
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.supportActionBar?.hide()
        } else {
            this.supportActionBar?.show()
            setToolbarTitle("${this.getString(R.string.parada)} $cod_parada")
        }

        this.webView = findViewById(R.id.webview)
        if (this.webView != null) {
            // Older versions use the default zoom setting, and newer ones zoom out in
            // PageLoadClient instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.webView?.settings?.setDefaultZoom(WebSettings.ZoomDensity.FAR)
            }

            this.webView?.settings?.builtInZoomControls = true
            this.webView?.settings?.loadWithOverviewMode = true
            this.webView?.settings?.useWideViewPort = true
            // Color 0 is fully transparent, so the layout behind shows until the page draws.
            this.webView?.setBackgroundColor(0)
            this.webView?.webViewClient = PageLoadClient(this.webView!!, this);
            // Load the page if a URL was given

            if (url != null && !restoring) {
                webView?.loadUrl(url)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only the bar's visibility is switched here; the title set by loadPage is kept.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.supportActionBar?.hide()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.supportActionBar?.show()
        }
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.foto_parada_activity)

        this.setTitleResource(R.string.parada)
        this.mProgress = findViewById(R.id.pbWebview)
        this.mProgress.visibility = View.VISIBLE

        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.supportActionBar?.hide()
        } else {
            this.supportActionBar?.show()
        }

        restoring = savedInstanceState != null
        loadPage()
    }

    class PageLoadClient(private val webView: WebView, private val activity: FotoParadaActivity) : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            view.visibility = View.VISIBLE

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // zoomOut returns false once no further zoom-out is possible, so the loop ends at
                // the widest view.
                while (webView.zoomOut()) {
                }
            }

            if (this.activity.mProgress.isShown) {
                this.activity.mProgress.visibility = View.GONE;
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.menu_activity_home, menu)
        ThemeHelper.getInstance().applyMenuTheme(this, menu);
        
        return true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        this.webView?.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        this.webView?.saveState(outState)
    }
}
