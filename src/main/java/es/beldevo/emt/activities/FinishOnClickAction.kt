/*
 * Dialog callback that, on confirm, finishes the given activity only when it is a
 * SeguimientoActivity.
 */
package es.beldevo.emt.activities

import app.dialogs.DialogCallback

class FinishOnClickAction(private val activity: AbstractNotificableActivity) :
    DialogCallback() {

    override fun onConfirm() {
        if (activity is SeguimientoActivity) {
            activity.finish()
        }
    }
}
