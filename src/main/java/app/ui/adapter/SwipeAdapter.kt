package app.ui.adapter

import swipe.SwipeHelper
import swipeinterfaces.SwipeListener
import swipeinterfaces.SwipeViewTypeProvider
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity

abstract class SwipeAdapter<T, VH>(
        baseActivity: BaseActivity,
        data: List<T>)
    : BaseBindingAdapter<T,BaseBindingAdapter.BindingViewHolder>(baseActivity, data), SwipeViewTypeProvider, SwipeListener {

    private val helper = SwipeHelper(this)

    init {
        // Stable IDs require each item's id to stay unique and unchanged.
        setHasStableIds(true)
    }

    /**
     * Every position reports the same swipe view id.
     */
    override fun getSwipeViewType(position: Int) = R.id.swipe
}
