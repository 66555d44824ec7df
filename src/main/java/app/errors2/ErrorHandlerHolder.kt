package app.errors2

/**
 * Holder object ensuring a single _instance_ of the selected [ErrorHandler] implementation
 */
internal object ErrorHandlerHolder {
    /**
     * Changing this assignment switches reporting for every user of the holder.
     */
    val handler: ErrorHandler = StackTraceErrorHandler
}
