/*
 * Sends every view click to the subclass's open with the code fixed at construction.
 */
package ui.listeners

import android.app.Activity
import android.view.View

abstract class BaseClickListener(protected val activity: Activity, private val code: Long?): View.OnClickListener {
    override fun onClick(v: View) {
        open(code)
    }

    abstract fun open(code : Long?)
}
