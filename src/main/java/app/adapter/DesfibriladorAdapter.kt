/*
 * Shows defibrillators in a RecyclerView, binding each row through a data-binding layout with
 * distance, description, type label, a navigate button and an optional call button. Both row
 * drawables are resolved once in init and reused for every row. Button taps only act when the
 * hosting activity is a DEAsActivity, which receives the tapped item. The list is a private
 * mutable copy of the constructor data, and updateData replaces its contents as a whole.
 */
package app.adapter

import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.core.TransitUtils
import app.ticket.databinding.DeaListItemBinding
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import domain.model.Desfibrilador
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.activities.DEAsActivity
import app.ui.buildStopDescription

class DesfibriladorAdapter(baseActivity: BaseActivity, data: List<Desfibrilador>) :
    RecyclerView.Adapter<DesfibriladorAdapter.DesfibriladorViewHolder>() {
    private val activity: BaseActivity
    private val tag: String
    private var items: MutableList<Desfibrilador>
    private var itemDrawable: Drawable?
    private var emptyDrawable: Drawable?

    init {
        this.tag = DesfibriladorAdapter::class.java.simpleName
        this.items = data.toMutableList()
        this.activity = baseActivity

        // On API 22 and up the drawables come from the current theme's attributes; older versions
        // use fixed drawable resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.itemDrawable = ThemeHelper.getInstance().getThemedDrawable(
                baseActivity,
                baseActivity.getThemeResId(),
                R.attr.ThemeDrawableDEABusItem
            )
            this.emptyDrawable = ThemeHelper.getInstance().getThemedDrawable(
                baseActivity,
                baseActivity.getThemeResId(),
                R.attr.ThemeDrawableDEAItem
            )
        } else {
            this.itemDrawable = ContextCompat.getDrawable(baseActivity, R.drawable.drawable_bus_item)
            this.emptyDrawable = ContextCompat.getDrawable(baseActivity, R.drawable.drawable_deas_item)
        }
    }

    override fun onBindViewHolder(holder: DesfibriladorViewHolder, position: Int) {
        val item = this.items.get(position)
        var text: String?
        var background: Drawable?

        if (item.type == 0) {
            background = this.emptyDrawable
            text = ""
        } else {
            background = this.itemDrawable
            text = item.busNumber
        }

        holder.binding?.itemContainer?.setContentDescription(item.buildStopDescription(activity))
        holder.binding?.tvBus?.setBackground(background)
        holder.binding?.tvBus?.setText(text)
        // With no distance, setText receives null and the field is left blank.
        holder.binding?.tvDistance?.setText(
            item.distance?.let { TransitUtils.formatDistance(it.toFloat()) }
        )

        holder.binding?.tvDeaClosest?.setText(item.descriptionText)
        holder.binding?.tvDeaType?.setText(item.secondaryLabel)

        // The content description and listener are set again on every bind, so a recycled row
        // never keeps the previous item's navigate action.
        holder.binding?.tvNavigate?.let { navigateButton ->
            navigateButton.setContentDescription(
                activity.getString(R.string.deas_map_bs_how_arrive_description) +
                        activity.getString(R.string.aditional_text_open_google_maps)
            )

            navigateButton.setOnClickListener(View.OnClickListener { v: View? ->
                if (this.activity is DEAsActivity) {
                    (this.activity as DEAsActivity).navigateTo(item)
                }
            })

            DialogHelper.Companion.getInstance().setAccessibilityLabel(
                navigateButton,
                activity.getString(R.string.action_navegar)
            )
        }

        // The call group is hidden when there is no phone or no call button to fill in
        item.phone?.let { phone ->
            holder.binding?.callGroup?.visibility = View.VISIBLE

            holder.binding?.tvCall?.let { callButton ->
                callButton.setContentDescription(
                    activity.getString(R.string.deas_map_bs_call_description, phone)
                )
                callButton
                    .setText(phone)
                callButton
                    .setOnClickListener(View.OnClickListener { v: View? ->
                        if (this.activity is DEAsActivity) {
                            (this.activity as DEAsActivity).callDesfibrilador(item)
                        }
                    })

                DialogHelper.Companion.getInstance().setAccessibilityLabel(
                    callButton,
                    activity.getString(R.string.action_llamar)
                )
            }
        } ?: run {
            // Clearing the text and listener stops a recycled row from calling the previous item's
            // number.
            holder.binding?.callGroup?.visibility = View.GONE
            holder.binding?.tvCall?.setText("")
            holder.binding?.tvCall?.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    /**
     * Every row uses the same layout, so a single view type is reported.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): DesfibriladorViewHolder {
        val binding = DataBindingUtil.inflate<DeaListItemBinding>(
            LayoutInflater.from(viewGroup.getContext()),
            R.layout.list_item_dea,
            viewGroup,
            false
        )
        return DesfibriladorViewHolder(binding)
    }

    /**
     * Clears and refills the same list, then redraws every row; no diffing is done.
     */
    fun updateData(newData: List<Desfibrilador>) {
        this.items.clear()
        this.items.addAll(newData)
        this.notifyDataSetChanged()
    }

    /**
     * The binding is set once when the holder is created in onCreateViewHolder; onBindViewHolder
     * only reads it.
     */
    inner class DesfibriladorViewHolder(binding: DeaListItemBinding) :
        RecyclerView.ViewHolder(binding.getRoot()) {
        var binding: DeaListItemBinding? = binding
            private set
    }
}
