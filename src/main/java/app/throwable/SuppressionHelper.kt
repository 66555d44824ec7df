/*
 * Adds a suppressed exception to a Throwable through a reflectively found Throwable.addSuppressed,
 * and exposes an overridable RandomSource fallback.
 */
package app.throwable

import app.random.RandomSource
import app.random.ThreadLocalRandomProvider
import java.lang.reflect.Method

open class SuppressionHelper {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching method was found this does nothing; exceptions thrown by the invoked
        // method come back wrapped in InvocationTargetException.
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Each read builds a new ThreadLocalRandomProvider.
     */
    open val fallbackSink: RandomSource
        get() = ThreadLocalRandomProvider()

    // Looked up by reflection so that runtimes without these methods still work
    private object ThrowableMethods {
        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.getMethods()
            // Only an overload with exactly one Throwable parameter matches.
            addSuppressedMethod = throwableMethods
                    .firstOrNull { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
            getSuppressedMethod = throwableMethods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}
