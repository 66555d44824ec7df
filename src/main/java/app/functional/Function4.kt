package app.functional

/**
 * Represents a function with 4 parameters that returns an object.
 */
interface Function4<P1, P2, P3, P4, R> : Function<R> {

    /**
     * Declared as operator, so instances can be called like f(a, b, c, d).
     */
    operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4): R
}
