/*
 * Awaitable Result with an optional validation step that awaitOutcome checks first.
 */
package app.result2

import app.result.Result

interface Outcome<T> {

    suspend fun awaitResult(): Result<out T>

    fun validate(): Exception? = null

    object OutcomeUtil {

        suspend fun <T> awaitOutcome(outcome: Outcome<T>): Result<out T> {
            // A non-null validation error becomes a Failure, and awaitResult is then skipped.
            return outcome.validate()?.let {
                Result.Failure(it)
            } ?: outcome.awaitResult()
        }
    }
}
