package app.errors2

/**
 * [ErrorHandler] implementation that simply takes care of calling [Exception.printStackTrace]
 */
object StackTraceErrorHandler : ErrorHandler {

    /**
     * Writes the trace to standard error and returns; nothing is rethrown.
     */
    override fun report(e: Exception) = e.printStackTrace()
}
