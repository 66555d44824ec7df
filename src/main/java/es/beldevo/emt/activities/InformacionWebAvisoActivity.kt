/*
 * Shows a notice's web page, whose URL comes from the launching intent's extras under the key
 * returned by getAvisoUrl. onCreate reuses the fragment already in frameLayout or builds a
 * UrlWebFragment, and menu and back presses pass navigation on to that fragment. Both menu items
 * start hidden and disabled.
 */
package es.beldevo.emt.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.core.AppLog
import app.dialogs.ThemeHelper
import app.raltaza.BaseWebFragment
import app.raltaza.UrlWebFragment
import es.beldevo.emt.R

class InformacionWebAvisoActivity : BaseActivity() {
    /**
     * Keeps at most 23 characters of the class name, so the 27-character
     * InformacionWebAvisoActivity becomes its first 23 characters.
     */
    private val TAG = javaClass.simpleName.substring(0, InformacionWebAvisoActivity::class.java.simpleName.length.coerceAtMost(23))
    private var webFragment: BaseWebFragment? = null
    private var secondMenuItem: MenuItem? = null
    private var firstMenuItem: MenuItem? = null

    override fun onCreate(savedInstance: Bundle?) {
        val bundle = intent.extras
        super.onCreate(savedInstance)
        setContentView(R.layout.informacion_web)
        setToolbarTitle(getString(R.string.titulo_detalle_aviso))
        val url = if (bundle != null) {
            bundle.getString(AVISO_URL)
        } else {
            AppLog.logWarningDetails(TAG, "onCreate", "Bundle de argumento recibida nulo")
            null
        }
        if (url == null) {
            AppLog.logWarningDetails(TAG, "onCreate", "Url recibida nula")
        }
        // After recreation the fragment manager has already restored the fragment in frameLayout,
        // so it is reused; otherwise a new one is built, even when url is null.
        webFragment = supportFragmentManager.findFragmentById(R.id.frameLayout) as BaseWebFragment? ?: UrlWebFragment.newInstance(url)
        // Only on first creation, since a restored fragment is already attached to frameLayout.
        if (savedInstance == null) {
            supportFragmentManager.beginTransaction().also {
                it.replace(R.id.frameLayout, webFragment!!)
                it.commit()
            }
        }
    }

    // Inflate the menu; this adds items to the action bar if it is present
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_webview, menu)
        ThemeHelper.getInstance().applyMenuTheme(this, menu)
        // The size checks let a menu with fewer items leave the fields null; an alpha of 128 is
        // about half of the 0 to 255 range.
        if (menu.size() > 0) {
            firstMenuItem = menu.getItem(0)
            firstMenuItem!!.getIcon()?.setAlpha(128)
            firstMenuItem!!.setEnabled(false)
            firstMenuItem!!.setVisible(false)
            if (menu.size() > 1) {
                secondMenuItem = menu.getItem(1)
                secondMenuItem!!.getIcon()?.setAlpha(128)
                secondMenuItem!!.setEnabled(false)
                secondMenuItem!!.setVisible(false)
            }
        }
        return true
    }

    // Parsea la respuesta del menu actionbar
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.iv_navegar_adelante -> {
                webFragment!!.goForward()
                true
            }
            R.id.iv_navegar_atras -> {
                webFragment!!.goBack()
                true
            }

            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    override fun onBackPressed() {
        if (webFragment != null) {
            // When navigateBack returns false the activity closes; a true result keeps it open.
            if (!webFragment!!.navigateBack()) {
                finish()
            }
        } else {
            // Sin fragmento web, el boton de back cierra la actividad
            finish()
        }
    }

    companion object {
        /**
         * getAvisoUrl returns this key, so callers can put the URL in the intent extras under it.
         */
        private const val AVISO_URL = "AVISO_URL"
        fun getAvisoUrl(): String {
            return AVISO_URL
        }
    }
}
