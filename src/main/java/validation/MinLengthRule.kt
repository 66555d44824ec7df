/*
 * Passes when the text, trimmed of surrounding whitespace, has at least minLength characters.
 */
package validation

class MinLengthRule(private val minLength: Int, message: String) : ValidationRule(message) {

    override fun validate(text: String): Boolean {
        return text.trim().length >= minLength
    }

}
