package app.dialogs

/**
 * Answer of a confirmation dialog built by DialogHelper: onConfirm for the positive button,
 * onCancel for the negative one.
 */
interface ConfirmCallback {
    fun onConfirm()

    fun onCancel()
}
