package app.cookie

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Keeps the server's cookies (the user's session among them) in the "emt-cookies" preferences
 * file, so every client built with this jar, and every later start of the app, sends them again.
 * Session cookies are kept too; they go only when the server replaces or expires them.
 */
class PersistentCookieJar(context: Context) : CookieJar {

    private val preferences = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val editor = preferences.edit()
        for (cookie in cookies) {
            val key = keyOf(cookie)
            // A cookie that comes already expired is how a server deletes it.
            if (cookie.expiresAt < System.currentTimeMillis()) editor.remove(key)
            else editor.putString(key, cookie.toString())
        }
        editor.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val result = ArrayList<Cookie>()
        val editor = preferences.edit()
        for ((key, value) in preferences.all) {
            val cookie = decode(key, value as? String)
            if (cookie == null || cookie.expiresAt < now) editor.remove(key)
            else if (cookie.matches(url)) result.add(cookie)
        }
        editor.apply()
        return result
    }

    private fun keyOf(cookie: Cookie) =
        (if (cookie.secure) "https" else "http") + "|" + cookie.domain + "|" + cookie.path + "|" + cookie.name

    /**
     * Cookie.toString() writes the cookie in Set-Cookie form; it is parsed back against a URL of
     * its own domain, so a host-only cookie stays host-only.
     */
    private fun decode(key: String, value: String?): Cookie? {
        val domain = key.split("|").getOrNull(1) ?: return null
        val url = "https://$domain/".toHttpUrlOrNull() ?: return null
        return value?.let { Cookie.parse(url, it) }
    }

    companion object {
        private const val prefsName = "emt-cookies"
    }
}
