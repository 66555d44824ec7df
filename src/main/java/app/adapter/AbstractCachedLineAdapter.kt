/*
 * Base for list adapters that turn line codes into Linea objects, keeping a per-adapter TreeMap
 * cache that findLine fills lazily. The repository is fetched once when the adapter is built.
 * Subclasses use db for their other queries, while findLine reads through the data service of the
 * app it is passed.
 */
package app.adapter

import android.widget.ArrayAdapter
import app.core.AppLog
import app.database.TransitRepository
import app.dialogs.DialogHelper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.model.Linea
import java.util.TreeMap

abstract class AbstractCachedLineAdapter<T>(
    protected val activity: BaseActivity,
    resource: Int,
    items: List<T>,
    context: EmtApp
) : ArrayAdapter<T>(activity, resource, items) {
    protected val app: EmtApp = context
    protected val db: TransitRepository
    /**
     * Created on the first findLine call, so that first call always goes to the data service, even
     * for a code seen before.
     */
    private var cache: TreeMap<Long, Linea>? = null

    init {
        db = app.getOrInitDataService()!!
    }

    // Looks the line up in the cache first, then in the data service; shows an error dialog on failure.
    protected fun findLine(context: EmtApp, codLinea: Long?): Linea? {
        var l: Linea? = null
        if (cache == null) {
            cache = TreeMap<Long, Linea>()
        } else {
            l = cache!!.get(codLinea)
        }

        if (l == null) {
            var e: Exception? = null
            try {
                l = context.getOrInitDataService()?.findLineaByCod(codLinea)
            } catch (exception: Exception) {
                e = exception
            }
            if (e == null) {
                try {
                    // A null code or a null lookup result makes a !! throw here. That sends
                    // control to the error dialog and the log below, and nothing is cached.
                    cache!!.put(codLinea!!, (l)!!)
                    return l
                } catch (exception: Exception) {
                    e = exception
                }
            }
            DialogHelper.getInstance()
                .showMessage(activity, "Error", "No se encontraron paradas cercanas")
            AppLog.logException(TAG, e!!)
        }
        return l
    }

    companion object {
        private val TAG: String = "AbstractCachedRoutesAda"
    }
}
