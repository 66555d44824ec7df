/*
 * Collects rules through the chainable addRule and checks a value against them in insertion order.
 */
package validation

class Validator {

    private val rules: MutableList<ValidationRule> = ArrayList()

    fun addRule(rule: ValidationRule): Validator {
        rules.add(rule)
        return this
    }

    fun validate(value: String): String? {
        if (rules.isEmpty()) throw IllegalArgumentException("Validador sin reglas")
        // Stops at the first failure, so later rules are not checked; null means every rule
        // passed.
        return rules.firstOrNull { !it.validate(value) }?.errorMessage()
    }

}
