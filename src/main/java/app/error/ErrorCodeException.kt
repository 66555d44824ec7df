package app.error

/**
 * Exception used to register error codes returned by the different operations
 * provided by the application.
 */
open class ErrorCodeException(val code: Int, message: String? = null) : Exception(message) {

    /**
     * An empty companion lets extensions be declared as ErrorCodeException.name().
     */
    companion object
}
