/*
 * Passes when the whole text matches the pattern, which is compiled anew on every call.
 */
package validation

import java.util.regex.Pattern

class RegexRule(private val pattern: String, message: String) : ValidationRule(message) {

    override fun validate(text: String): Boolean {
        return Pattern.compile(pattern).matcher(text).matches()
    }

}
