package app.presenter

import kotlin.coroutines.CoroutineContext

abstract class BasePresenter(private val coroutineContext: CoroutineContext) {
    /**
     * Each presenter builds its own scope once, at construction, from the given context.
     */
    protected val scope = PresenterScope(coroutineContext)
}
