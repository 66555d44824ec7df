/*
 * Shows the shared NFC layout with the NFC test text and sets the host's toolbar title while the
 * view is built. The NFC state check on resume and the host cast come from NfcBaseFragment.
 */
package app.nfc2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import es.beldevo.emt.R

/**
 * Fragmento de texto de chequeo de nfc
 */
class CheckNfcFragment : NfcBaseFragment() {

    companion object{
        val logTag: String
            get() = TAG

        fun newInstance(): CheckNfcFragment = CheckNfcFragment()

        private const val TAG = "ChequeoCompatibilidadNFCFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.lectura_nfc_fragment, container, false).apply {
            // Throws if the fragment is not attached to a RecargaNFCActivity, since the base class
            // casts the host.
            recargaNFCActivity.reconfigureToolBar(null, this@CheckNfcFragment.resources.getString(R.string.nfc_fragment_title_check))

            findViewById<TextView>(R.id.info).apply {
                setText(R.string.texto_test_nfc)
            }
        }


    private val views = mutableMapOf<Int, View>()

    override fun clearViews() {
        views.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
