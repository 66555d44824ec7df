package app.presenter

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.cancel

abstract class BasePresenter(private val coroutineContext: CoroutineContext) {
    /**
     * Each presenter builds its own scope once, at construction, from the given context.
     */
    protected val scope = PresenterScope(coroutineContext)

    /**
     * Cancels the loads still running; the view calls it when it is destroyed.
     */
    fun cancel() = scope.cancel()
}
