/*
 * Base rule type pairing a check on a string with the message reported when it fails.
 */
package validation

abstract class ValidationRule(private var errorMessage: String) {

    abstract fun validate(text: String): Boolean

    fun errorMessage(): String {
        return errorMessage
    }

}
