/*
 * Base for the NFC screens. On every resume it asks MifareHelper for the NFC state and calls
 * onNfcOn, onNfcOff or, for any other state, onNfcUnknown. It also exposes the host activity as a
 * RecargaNFCActivity.
 */
package app.nfc2

import android.view.View
import androidx.fragment.app.Fragment
import app.core.MifareHelper
import es.beldevo.emt.activities.RecargaNFCActivity

/**
 * Fragmento base para recargahfc
 */
abstract class NfcBaseFragment : Fragment() {

    /**
     * Casts on every access and throws if the fragment is detached or hosted by another activity
     * type.
     */
    protected val recargaNFCActivity: RecargaNFCActivity
        get() = activity as RecargaNFCActivity

    //region fields

    private val views: MutableMap<Int, View?> = mutableMapOf()

    //endregion

    //region lifecycle

    override fun onResume() {
        super.onResume()

        when (MifareHelper.getNfcState(activity)) {
            MifareHelper.NfcState.ON -> onNfcOn()
            MifareHelper.NfcState.OFF -> onNfcOff()
            else -> onNfcUnknown()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViews()
    }

    //endregion

    //region methods

    open fun clearViews() {
        views.clear()
    }

    fun onNfcOn() {
    }

    fun onNfcOff() {
    }

    fun onNfcUnknown() {
    }

    //endregion

}
