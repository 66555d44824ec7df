package app.errors

import app.throwable.SuppressionHelper

/**
 * Subclasses inherit this no-op, so suppressed causes are dropped there too.
 */
open class IgnoringExceptionHandler() : SuppressionHelper() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Suppressed exceptions are not recorded.
    }
}
