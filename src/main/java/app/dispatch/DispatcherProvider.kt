/*
 * Shared coroutine context backed by the Default dispatcher, for CPU-bound work.
 */
package app.dispatch

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

val dispatcher: CoroutineContext = Dispatchers.Default
