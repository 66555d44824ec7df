package es.beldevo.emt.recharge

import es.beldevo.emt.activities.AbstractPaymentWebActivity
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * What a WebView does with a page of the payment activity, which Robolectric's WebView does not do:
 * fetches [url] from the server replacement, following its redirects, then tells the activity's
 * WebViewClient that the final page started and finished loading. Returns the final URL.
 */
fun browse(web: AbstractPaymentWebActivity, url: String): String {
    var page = url
    while (true) {
        val connection = URL(page).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val code = connection.responseCode
        val location = connection.getHeaderField("Location")
        connection.disconnect()
        if (code !in 300..399 || location == null) break
        page = URL(URL(page), location).toString()
    }
    val client = shadowOf(web.mWebView).webViewClient
    client.onPageStarted(web.mWebView, page, null)
    client.onPageFinished(web.mWebView, page)
    return page
}

/** The values that the JavaScript last injected into the web view sets in the page's fields (`$('#id').val('v')`). */
fun injectedFields(web: AbstractPaymentWebActivity): Map<String, String> {
    val script = shadowOf(web.mWebView).lastLoadedUrl ?: ""
    val fields = Regex("""\$\('#(\w+)'\)\.val\('([^']*)'\)""").findAll(script).associate { it.groupValues[1] to it.groupValues[2] }
    val title = Regex("""value: '([^']*)'""").find(script)?.groupValues?.get(1)
    return if (title != null) fields + ("tipobono" to title) else fields
}
