package app.random

import java.util.Random

/**
 *  Provides a [Random] instance taken from per-thread storage.
 */
internal class ThreadLocalRandomProvider : RandomProvider() {
    /** Storage holding the [Random] instance. */
    private val threadLocal = RandomStorage()

    /**
     *  Returns the stored `Random` instance.
     */
    override fun getRandom(): Random = threadLocal.get()
}
