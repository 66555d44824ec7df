/*
 * Creates coroutines from suspend lambdas, with or without a receiver, without starting or
 * intercepting them, and lets a continuation be wrapped by its context's interceptor. Compiled
 * suspend lambdas build their own continuation through create. Any other suspend function is
 * wrapped in a small two-step state machine that calls it once on the first resume and returns its
 * result on the second. That wrapper uses RestrictedContinuationImpl for an empty context and
 * ContinuationImpl otherwise. The file-level suppressions allow the use of the internal
 * kotlin.coroutines.jvm.internal classes and the unchecked casts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Crea la corrutina sin interceptarla. Si el bloque no es una continuación compilada,
 * se envuelve en una continuación que lo ejecuta una sola vez.
 */
fun <T> (suspend () -> T).createCoroutine(completion: Continuation<T>): Continuation<Unit> {
    // Lets installed debug probes wrap the completion; the new coroutine completes through the
    // returned continuation.
    val probeCompletion = probeCoroutineCreated(completion)
    return if (this is BaseContinuationImpl) {
        // Compiled suspend lambdas extend BaseContinuationImpl, and create returns a fresh
        // continuation for them that has not run yet.
        create(probeCompletion)
    } else {
        val context = probeCompletion.context
        // An empty context has no interceptor, so the restricted base suffices; a non-empty
        // context needs ContinuationImpl, which carries it.
        if (context === EmptyCoroutineContext) {
            object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        // On the first resume this rethrows a failed result, then calls the block
                        // with this object as its continuation. A suspending block returns the
                        // suspension marker and later resumes this object with its result.
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createCoroutine as Function1<Continuation<T>, Any?>).invoke(this)
                        }
                        // The second resume delivers the block's result or rethrows its failure; a
                        // third resume reaches the else branch.
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
        } else {
            object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createCoroutine as Function1<Continuation<T>, Any?>).invoke(this)
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
        }
    }
}

/**
 * Crea la corrutina con receptor sin interceptarla.
 */
fun <R, T> (suspend R.() -> T).createCoroutine(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    val probeCompletion = probeCoroutineCreated(completion)
    return if (this is BaseContinuationImpl) {
        // Same as the version without a receiver, except that the receiver is passed to create and
        // to the block.
        create(receiver, probeCompletion)
    } else {
        val context = probeCompletion.context
        if (context === EmptyCoroutineContext) {
            object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createCoroutine as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
        } else {
            object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createCoroutine as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
        }
    }
}

/**
 * Only ContinuationImpl can be intercepted through its context; any other continuation is returned
 * as it is.
 */
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    ((this as? ContinuationImpl)?.intercepted() ?: this) as Continuation<T>
