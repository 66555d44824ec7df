package app.dialogs

/**
 * Answer of a text prompt built by DialogHelper: onConfirm gets the text typed when OK is
 * pressed, onCancel runs for the cancel button.
 */
interface PromptCallback {
    fun onConfirm(value: String)

    fun onCancel()
}
