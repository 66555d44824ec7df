package app.ui

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import es.beldevo.emt.R
import validation.Validator

/**
 * Vincula un [Validator] al [TextInputEditText] receptor guardándolo como una etiqueta
 * en la vista. Posteriormente el [Validator] asociado se usará con la función
 * [TextInputEditText.validateTagged].
 *
 * @param validator El validador a asociar.
 */
fun TextInputEditText.bindValidator(validator: Validator) = setTag(R.string.validator_tag, validator)

/**
 * Permite limpiar el estado de error del [TextInputLayout] relativo a este [TextInputEditText] receptor.
 * Esto incluye el texto de error mostrado en él y la desactivación del estado de error.
 */
fun TextInputEditText.clearError() {
    (parent.parent as TextInputLayout).apply {
        // Clearing the text alone leaves the error state on, so isErrorEnabled is switched off
        // too. parent.parent must be a TextInputLayout, or the cast throws ClassCastException.
        error = null
        isErrorEnabled = false
    }
}

/**
 * Función que permite realizar la validación del [TextInputEditText] receptor mediante
 * el [Validator] indicado (si tiene) como una etiqueta.
 *
 * Esta función es la ideal a utilizar al pulsar sobre el botón "continuar"
 * o "aceptar" en una pantalla que necesite validar los campos de texto, en lugar de
 * [validateWith].
 *
 * @return true si el [TextInputEditText] ha superado la validación, o no tiene
 * un [Validator] asociado; false en caso contrario.
 */
fun TextInputEditText.validateTagged(): Boolean =
    getTag(R.string.validator_tag)?.let { if (it is Validator) validateWith(it) else true } ?: true

/**
 * Función que permite realizar la validación del [TextInputEditText] receptor mediante
 * el [Validator] indicado.
 *
 * @see validateValue
 *
 * @param validator El [Validator] a utilizar para la validación.
 * @return true el string ha superado la validación, false en caso contrario.
 */
fun TextInputEditText.validateWith(validator: Validator) = text?.toString()?.let {
    // A null text counts as valid because the function falls through to true.
    validateValue(validator, it)
} ?: true

/**
 * Función para realizar la validación de un [String] con un [Validator]. Si ha habido algún
 * fallo a resultas de la validación entonces informará en pantalla al usuario mediante
 * el [TextInputEditText] receptor. La información de error se borrará al iniciar esta función.
 *
 * @param validator El [Validator] a utilizar.
 * @param value El [String] a validar.
 * @return true el [String] ha superado la validación, false en caso contrario.
 */
fun TextInputEditText.validateValue(validator: Validator, value: String) : Boolean {
    // The error is cleared first, so a value that now passes removes any message left by an
    // earlier failure.
    clearError()
    // validate returns null when the value passes, or otherwise the message to show.
    val error = validator.validate(value)
    error?.let {
        (parent.parent as TextInputLayout).apply {
            // The layout's error state is turned on and its text set only when validate returned a
            // message.
            isErrorEnabled = true
            this.error = error
        }
    }
    // The result is true exactly when no message was produced.
    return error == null
}

/**
 * Configura el receptor [TextInputEditText] para realizar la validación de su contenido cada
 * vez que pierda el foco y haya un validador asociado.
 *
 * La validación se realizará con el [Validator] indicado como una etiqueta.
 *
 * Sustituye cualquier [View.OnFocusChangeListener] asignado previamente a la vista.
 */
fun TextInputEditText.bindFocusValidation() {
    // A view holds a single focus listener, so this replaces any earlier one. Removing it also
    // disables this re-validation.
    setOnFocusChangeListener(::onFocusLost)
}

/**
 * Función que gestiona la pérdida del foco para un [TextInputEditText] validando su contenido
 * sólo si existe un validador asociado y ha habido un fallo en una validación anterior.
 *
 * @param v El [TextInputEditText] objetivo del evento. Puede ser de cualquier tipo pero la
 * validación sólo se realizará si el padre del padre de esta vista es un [TextInputLayout].
 *
 * @param hasFocus false cuando la vista pierde el foco; sólo entonces se valida.
 */
private fun onFocusLost(v: View, hasFocus: Boolean) {
    // The field is checked only on losing focus, and only when its layout already shows an error.
    // A field that has never failed is not validated here. Once one has failed, every blur re-runs
    // the tagged validator so the message can go away.
    if (!hasFocus) {
        (v as? TextInputEditText)?.let { textInput->
            (textInput.parent?.parent as? TextInputLayout)?.let { textLayout->
                if (textLayout.error != null)
                    textInput.validateTagged()
            }
        }
    }
}
