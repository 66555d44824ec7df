/*
 * List adapter that shows the plain values and gives each row a spoken description joining its
 * value and its description.
 */
package app.dialogs

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import es.beldevo.emt.activities.BaseActivity

class DescriptionListAdapter(
    activity: BaseActivity,
    private val values: Array<String?>,
    private val descriptions: Array<String?>?
) : ArrayAdapter<String?>(activity, android.R.layout.simple_list_item_1, values) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View = super.getView(position, convertView, parent)
        // Rows are recycled through convertView, so the previous row's description is cleared
        // first.
        view.contentDescription = null
        try {
            if (descriptions != null && descriptions[position] != null) {
                val contentDesc = String.format("%s, %s", values[position], descriptions[position])
                view.contentDescription = contentDesc
            }
        } catch (ignored: Exception) {
        }
        return view
    }
}
