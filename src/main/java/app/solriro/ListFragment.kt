/*
 * Abstract ZalvoToFragment subclass for list screens that builds a DividerItemDecoration coloured
 * from the activity's theme.
 */
package app.solriro

import android.os.Build
import androidx.core.content.ContextCompat
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import app.dialogs.ThemeHelper
import app.decoration.DividerItemDecoration

abstract class ListFragment : ZalvoToFragment() {

    /**
     * Fabricar decoration con el color de separador del tema (gris claro en versiones antiguas)
     */
    fun createDecoration(baseActivity: BaseActivity): DividerItemDecoration {
        // On API 22 (LOLLIPOP_MR1) and up, the separator colour comes from the theme attribute of
        // the activity's themeResId; older versions fall back to the fixed light grey resource.
        val separadorColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ThemeHelper.getInstance().getThemeColor(
                baseActivity,
                baseActivity.themeResId,
                R.attr.ThemeColorSeparadorListadoClaro
            )
        } else {
            ContextCompat.getColor(baseActivity, R.color._ColorGrisClaro)
        }

        // Each call builds a new decoration.
        return DividerItemDecoration(baseActivity, separadorColor, 20)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
