/*
 * Coroutine scope given to interceptors, exposing the context and a suspending process call.
 */
package app.pipeline

import kotlinx.coroutines.CoroutineScope

interface PipelineScope<TSubject, out TContext> : CoroutineScope {

    val context: TContext

    suspend fun process(subject: TSubject): TSubject
}
