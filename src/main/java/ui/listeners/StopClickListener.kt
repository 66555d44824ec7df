/*
 * Opens AvisosActivity for a stop when its view is clicked.
 */
package ui.listeners

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import es.beldevo.emt.activities.AvisosActivity

class StopClickListener(activity: Activity, code: Long?) : BaseClickListener(activity, code) {
    override fun open(code: Long?) {
        val bundle = Bundle()
        val intent = Intent(activity, AvisosActivity::class.java)
        // The code must not be null here, and it is passed as a string under codParada.
        bundle.putString("codParada", code!!.toString())
        intent.putExtras(bundle)
        activity.startActivity(intent)
    }
}
