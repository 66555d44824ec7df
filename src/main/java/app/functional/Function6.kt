package app.functional

/**
 * Represents a function with 6 parameters that returns an object.
 */
interface Function6<P1, P2, P3, P4, P5, P6, R> : Function<R> {

    /**
     * Being an operator, an instance is invoked with call syntax and six arguments.
     */
    operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6): R
}
