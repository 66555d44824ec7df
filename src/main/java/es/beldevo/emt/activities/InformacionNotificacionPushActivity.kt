/*
 * Shows one push notification passed as a serializable extra. It uses a web fragment when the
 * notification has a non-blank url, and a detail fragment otherwise, including when no
 * notification arrived. A fragment already present in the frame is reused instead of a new one
 * being built, and the replace transaction runs only on first creation. The back and forward menu
 * exists only while the content is the web fragment, and its actions are forwarded to that
 * fragment.
 */
package es.beldevo.emt.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import app.dialogs.ThemeHelper
import es.beldevo.emt.R
import es.beldevo.emt.model.NotificacionPush
import app.raltaza.PushDetailFragment
import app.raltaza.PushInfoWebFragment

class InformacionNotificacionPushActivity : BaseActivity() {
    private var contentFragment: Fragment? = null
    private var forwardItem: MenuItem? = null
    private var backItem: MenuItem? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.informacion_notificacion_activity)
        setToolbarTitle(getString(R.string.notificacion))

        val extras = intent.extras
        var notificacion: NotificacionPush? = null
        if (extras != null) {
            notificacion = extras.getSerializable("notificacion") as NotificacionPush?
        }
        // After recreation this finds the fragment restored by the fragment manager, so its type,
        // not the current extras, decides the menu.
        contentFragment = supportFragmentManager.findFragmentById(R.id.frameLayout) ?: if (notificacion != null) {
            if (notificacion.url != null && notificacion.url!!.trim { it <= ' ' }.isNotEmpty()) {
                PushInfoWebFragment.newInstance(notificacion.url!!)
            } else {
                PushDetailFragment.newInstance(notificacion)
            }
        } else {
            PushDetailFragment.newInstance(null)
        }
        // On recreation the restored fragment is already attached, so it is left in place.
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.frameLayout, (contentFragment)!!)
            transaction.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (contentFragment is PushInfoWebFragment) {
            menuInflater.inflate(R.menu.menu_activity_webview, menu)
            ThemeHelper.getInstance().applyMenuTheme(this, menu)
            // Item 0 is treated as back and item 1 as forward; each starts disabled and drawn at
            // alpha 128 out of 255.
            if (menu.size() > 0) {
                backItem = menu.getItem(0)
                if (backItem != null && backItem!!.icon != null) {
                    backItem!!.icon!!.alpha = 128
                }
                backItem!!.isEnabled = false
                if (menu.size() > 1) {
                    forwardItem = menu.getItem(1)
                    if (forwardItem != null && forwardItem!!.icon != null) {
                        forwardItem!!.icon!!.alpha = 128
                    }
                    forwardItem!!.isEnabled = false
                }
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without the web fragment no navigation items were inflated, so selection falls to the
        // default handling.
        if (contentFragment !is PushInfoWebFragment) {
            return super.onOptionsItemSelected(item)
        }
        return when (item.itemId) {
            R.id.iv_navegar_adelante -> {
                (contentFragment as PushInfoWebFragment?)!!.goForward()
                true
            }
            R.id.iv_navegar_atras -> {
                (contentFragment as PushInfoWebFragment?)!!.goBack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows a snackbar that stays until its Cerrar action is pressed, which dismisses it and
     * finishes the activity.
     */
    fun showLoadError() {
        val view = findViewById<View>(android.R.id.content)
        val snackbar =
            Snackbar.make(view, "No es posible mostrar la notificación", Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction("Cerrar") {
            snackbar.dismiss()
            finish()
        }
        snackbar.show()
    }

    companion object {}
}
