/*
 * Keeps a minutes label in step with a seek bar while it moves, and saves the value to
 * PreferencesStore as visibilityTime only when the user lets go.
 */
package es.beldevo.emt.activities

import android.widget.SeekBar
import android.widget.TextView

import app.core.PreferencesStore
import es.beldevo.emt.R

class VisibilityMinutesListener(private val textView: TextView, private val activity: AjustesActivity) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        textView.text = progress.toString() + " " + activity.getString(R.string.minutos)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    /**
     * One preference write per drag, using the final progress.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val valor = seekBar.progress
        PreferencesStore.getInstance(activity.applicationContext).visibilityTime = valor
    }
}
