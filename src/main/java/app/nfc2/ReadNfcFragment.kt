/*
 * Shows the shared NFC layout with the NFC reading text, sets the host's toolbar title, and lets
 * the user tap that text to open the system NFC settings. The NFC state checks on resume and the
 * host cast come from NfcBaseFragment.
 */
package app.nfc2

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import es.beldevo.emt.R

/**
 * Fragmento de texto de lectura de nfc
 */
class ReadNfcFragment : NfcBaseFragment() {

    companion object{
        val logTag: String
            get() = TAG

        fun newInstance(): ReadNfcFragment = ReadNfcFragment()

        private const val TAG = "LecturaNFCFragment"
    }

    /** Abre los ajustes de sistema para la lectura de nfc */
    private fun openNfcSettings(v:View){
        startActivityForResult(Intent(Settings.ACTION_NFC_SETTINGS), 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.lectura_nfc_fragment, container, false).apply {
            recargaNFCActivity.reconfigureToolBar(null, this@ReadNfcFragment.resources.getString(R.string.nfc_fragment_title_read))

            findViewById<TextView>(R.id.info).apply {
                setText(R.string.texto_lectura_nfc)
                // The tap goes through openNfcSettings, which starts the system NFC settings
                // screen for a result with request code 0.
                setOnClickListener { openNfcSettings(it) }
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
