/*
 * Rule that passes only when the text differs from the current content of the given input field.
 */
package validation

import com.google.android.material.textfield.TextInputEditText

class NotMatchFieldRule(private val editText: TextInputEditText?, message: String) : ValidationRule(message) {

    override fun validate(text: String): Boolean {
        return text != editText?.text.toString()
    }

}
