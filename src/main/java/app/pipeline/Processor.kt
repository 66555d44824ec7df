/*
 * Suspending transform contract where execute takes a non-null value and returns the same type.
 */
package app.pipeline

interface Processor<R : Any> {

    suspend fun execute(input: R): R
}
