/*
 * Base RecyclerView adapter over data-binding view holders: a subclass fills each row in bindItem,
 * and the adapter keeps its own mutable copy of the list, which updateData replaces in full.
 */
package app.ui.adapter

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import es.beldevo.emt.activities.BaseActivity

abstract class BaseBindingAdapter<T, VH: BaseBindingAdapter.BindingViewHolder>(
        val baseActivity: BaseActivity,
        data: List<T>): RecyclerView.Adapter<VH>() {

    /**
     * The list is copied, so later changes to the caller's list don't reach the adapter until
     * updateData is called.
     */
    protected val data = data.toMutableList()

    abstract fun bindItem(binding: ViewDataBinding, position: Int)

    override fun onBindViewHolder(holder: VH, position: Int) {
        // executePendingBindings applies what bindItem set straight away, so a recycled row
        // doesn't show old values for a frame.
        holder.binding?.apply {
            bindItem(this, position)
            executePendingBindings()
        }
    }

    /**
     * Clears and refills the list, then redraws every row, since no per-item change is reported.
     */
    fun updateData(newData: List<T>) = this.data.run {
        clear()
        addAll(newData)
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun getItemViewType(position: Int) = 0

    open class BindingViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)

    companion object
}
