package app.dialogs

/**
 * ConfirmCallback whose buttons do nothing but close the dialog; callers override the button they
 * act on.
 */
open class DialogCallback : ConfirmCallback {
    override fun onConfirm() {}

    override fun onCancel() {}
}
