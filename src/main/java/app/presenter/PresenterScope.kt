package app.presenter

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Adds its own Job to the given context, so cancelling this scope cancels every coroutine launched
 * in it.
 */
class PresenterScope(context: CoroutineContext) : CoroutineScope {
    private val job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext = context + job
}
