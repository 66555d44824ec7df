/*
 * Hosts a WebView that loads a URL handed in through setUrl before the view is created, then tells
 * the subclass whether a URL was present. onCreateView sets up the WebView with no cache,
 * JavaScript on and no saved form data. It attaches a client that shows the progress bar when a
 * page starts and hides it when the page finishes. It then adds a scheme to the URL if needed,
 * loads it, and calls onUrlReady, or calls onNoUrl when no URL was set. The history methods act on
 * the same WebView and do nothing once onDestroyView has cleared it.
 */
package app.raltaza

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import es.beldevo.emt.R

abstract class BaseWebFragment : Fragment() {

    private var progressBar: ProgressBar? = null
    private var url: String? = null

    private var webView: WebView? = null

    /**
     * Returns true only when it used up a back step in the WebView's history, so a caller can fall
     * back to its own back handling on false, including after the view is gone.
     */
    fun navigateBack(): Boolean {
        webView?.let { wv ->
            if (wv.canGoBack()) {
                wv.goBack()
                return true
            }
        }
        return false
    }

    fun goBack() {
        webView?.let { wv ->
            if (wv.canGoBack()) {
                wv.goBack()
            }
        }
    }

    fun goForward() {
        webView?.let { wv ->
            if (wv.canGoForward()) {
                wv.goForward()
            }
        }
    }

    /**
     * The value is read only in onCreateView, so a new value set while a view exists takes effect
     * the next time the view is created.
     */
    protected fun setUrl(newUrl: String?) {
        url = newUrl
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.webview_fragment, container, false)
        progressBar = view.findViewById(R.id.pbNavegador)
        webView = view.findViewById(R.id.webview)

        webView!!.let { wv ->
            wv.webChromeClient = WebChromeClient()
            wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            wv.settings.javaScriptEnabled = true
            wv.settings.saveFormData = false
            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    progressBar?.visibility = View.GONE
                }

                // Resets the bar to zero and shows it for every new page, including redirects and
                // links followed inside the WebView.
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    progressBar?.let { pb ->
                        pb.progress = 0
                        pb.visibility = View.VISIBLE
                    }
                }

                @TargetApi(Build.VERSION_CODES.M)
                override fun onReceivedError(
                    view: WebView,
                    req: WebResourceRequest,
                    rerr: WebResourceError
                ) {
                    // Redirect to deprecated method, so you can use it in all SDK versions
                    onReceivedError(view, rerr.errorCode, rerr.description.toString(), req.url.toString())
                }
            }

            val u = url
            if (u != null) {
                var modUrl = u
                if (!modUrl.lowercase().startsWith("http://")) {
                    if (!modUrl.lowercase().startsWith("https://")) {
                        modUrl = "http://$modUrl"
                    }
                }
                wv.loadUrl(modUrl)
                // Runs right after the load is requested, not when the page has finished.
                onUrlReady()
            } else {
                onNoUrl()
            }
        }
        return view
    }

    abstract fun onUrlReady()
    abstract fun onNoUrl()

    /**
     * Destroying and dropping the WebView makes navigateBack, goBack and goForward do nothing
     * until a new view is created.
     */
    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        progressBar = null
        super.onDestroyView()
    }

}
