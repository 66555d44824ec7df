/*
 * Adds swipe-to-reveal rows from the daimajia swipe library to the binding adapter: it gives the
 * swipe layout id for each row and passes item-manager calls on to a helper built around this
 * adapter.
 */
package app.ui.adapter

import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl as SwipeHelper
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface as SwipeListener
import com.daimajia.swipe.interfaces.SwipeAdapterInterface as SwipeViewTypeProvider
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity

abstract class SwipeAdapter<T, VH>(
        baseActivity: BaseActivity,
        data: List<T>)
    : BaseBindingAdapter<T,BaseBindingAdapter.BindingViewHolder>(baseActivity, data), SwipeViewTypeProvider, SwipeListener {

    private val helper = SwipeHelper(this)

    init {
        // Stable ids are turned on before any binding takes place.
        setHasStableIds(true)
    }

    /**
     * Every row uses the same layout id, R.id.swipe, whatever its position.
     */
    override fun getSwipeLayoutResourceId(position: Int) = R.id.swipe

    override fun closeAllItems() = helper.closeAllItems()

    override fun removeShownLayouts(layout: SwipeLayout) = helper.removeShownLayouts(layout)
}
