/*
 * Pairs a success flag with an optional message describing the outcome.
 */
package app.data.model

class OperationResult(
        val success: Boolean,
        val message: String?
)
