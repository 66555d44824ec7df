package app.errors2

/**
 * An [Exception] handler receives exceptions and may report them
 */
interface ErrorHandler {

    /**
     * Method called when an [Exception] was thrown
     */
    fun report(e: Exception)
}
