/*
 * Passes when the text holds at least one non-whitespace character.
 */
package validation

class NotBlankRule(message: String) : ValidationRule(message) {

    override fun validate(text: String): Boolean {
        return !text.isBlank()
    }

}
