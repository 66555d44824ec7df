package es.beldevo.emt.recharge

import android.app.Instrumentation
import android.content.Intent
import android.nfc.NfcAdapter
import android.view.View
import android.widget.ListView
import es.beldevo.emt.AppDriver
import es.beldevo.emt.activities.AbstractPaymentWebActivity
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Taps the list row that shows [text] (in a dialog or on the screen), as a finger on a ListView item does. */
fun tapRow(driver: AppDriver, text: String): AppDriver {
    var row: View = driver.find(text) ?: error("no row '$text' on ${driver.screen()}")
    while (row.parent !is ListView) row = row.parent as View
    val list = row.parent as ListView
    val position = list.getPositionForView(row)
    list.performItemClick(row, position, list.getItemIdAtPosition(position))
    return driver.waitFor(500)
}

/** Holds [card] to the phone: the tag reaches the shown activity as NFC foreground dispatch delivers it. */
fun holdCard(driver: AppDriver, card: ShadowMifareCard.Card, waitMs: Long = 3000): AppDriver {
    ShadowMifareCard.hold(card)
    val intent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag())
    Instrumentation().callActivityOnNewIntent(driver.activity, intent)
    return driver.waitFor(waitMs)
}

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
