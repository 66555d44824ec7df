package app.functional

/**
 * Represents a function with 5 parameters that returns an object.
 */
interface Function5<P1, P2, P3, P4, P5, R> : Function<R> {

    /**
     * The operator modifier lets callers write f(p1, p2, p3, p4, p5) directly.
     */
    operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4, p5: P5): R
}
