package app.solriro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.zalvoto.ZalvoToActivity
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import base.BaseFragment

abstract class ZalvoToFragment : BaseFragment() {

    abstract fun getVisibleMenuIds(): IntArray
    open fun getSubtitle(): String = ""

    open fun showError(errorCode: Int, andFinish: Boolean = true) {
        var mensajeError = ""
        var stringId = 0

        // Validar si es un error conocido 1XX o 2XX
        if (errorCode in 100..199) {
            // All codes 100-199 share one message, and the code is appended so the exact value
            // stays visible.
            stringId =
                DialogHelper.getInstance().getStringResourceId(resources, "zalvoTo_error_1XX")

            // A lookup result of 0 means no such resource exists, so the generic unexpected-error
            // text is used.
            mensajeError = getString(if (stringId == 0) R.string.error_inesperado else stringId)

            mensajeError = "$mensajeError ($errorCode)"
        } else if (errorCode in 200..299) {
            stringId =
                DialogHelper.getInstance().getStringResourceId(resources, "zalvoTo_error_2XX")

            mensajeError = getString(if (stringId == 0) R.string.error_inesperado else stringId)

            mensajeError = "$mensajeError ($errorCode)"
        } else {
            // Se crea un string id de la forma "zalvoTo_error_[codError]" para obtener el texto del recurso
            stringId =
                DialogHelper.getInstance().getStringResourceId(resources, "zalvoTo_error_$errorCode")

            // Other codes get their own resource with no code appended, e.g. 404 looks up
            // zalvoTo_error_404.
            mensajeError = getString(if (stringId == 0) R.string.error_inesperado else stringId)
        }

        // Mostrar el error con DialogHelper y volver atrás en la actividad (si andFinish es true)
        if (isResumed) {
            // Only reached while resumed; otherwise the error is dropped and no navigation
            // happens.
            DialogHelper.getInstance().showConfirmDialog(
                activity as BaseActivity,
                getString(R.string.aviso),
                mensajeError,
                getString(R.string.aceptar),
                null,
                object : DialogCallback() {

                    override fun onConfirm() {
                        // Navigation happens only after the user accepts, and it requires the host
                        // to be ZalvoToActivity.
                        if (andFinish) (activity as ZalvoToActivity).navigateUp()
                    }
                }
            )
        }
    }

    fun setSubtitle(subtitle: String) {
        (activity as BaseActivity).reconfigureToolBar(null, subtitle)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        activity?.also { activity ->
            menuInflater.inflate(R.menu.menu_activity_zalvoto, menu)

            val menuItems = (0 until menu.size()).map { menu.getItem(it) }
            val ids = getVisibleMenuIds()
            // Items missing from visibleMenuIds are hidden, so each fragment picks its actions by
            // id.
            menuItems.forEach { menuItem ->
                menuItem.isVisible = ids.contains(menuItem.itemId)
            }

            // Pintar menu
            ThemeHelper.getInstance().applyMenuTheme(activity as BaseActivity, menu)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        (activity as BaseActivity).reconfigureToolBar(null, getSubtitle())

        // Returns no view; only the toolbar subtitle is applied here.
        return null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is consumed here, so the superclass never handles it.
        if (item.itemId == R.id.action_home) return true

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
