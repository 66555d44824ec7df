/*
 * Keeps a button enabled only while the watched text is not blank and, when a filter function is
 * supplied, that function also accepts the text.
 */
package app.dialogs

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class ButtonEnablerWatcher(
    private val button: Button,
    private val messageHelper: ((String) -> Boolean)?
) : TextWatcher {

    override fun afterTextChanged(editable: Editable) {
        val value = editable.toString()
        // Characters up to space are trimmed from both ends, so "  " disables the button and " a "
        // enables it.
        button.isEnabled = value.trim { it <= ' ' }.length > 0
        messageHelper?.let {
            // The filter gets the untrimmed text.
            button.isEnabled = button.isEnabled && messageHelper.invoke(editable.toString())
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
}
