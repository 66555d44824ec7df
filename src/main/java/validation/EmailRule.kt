/*
 * Rule that passes only when the whole text matches Android's email address pattern.
 */
package validation

import android.util.Patterns

class EmailRule(message: String) : ValidationRule(message) {

    override fun validate(text: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches()
    }

}
