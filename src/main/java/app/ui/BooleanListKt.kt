package app.ui

/**
 * Comprueba si todos los elementos de la lista son `true`. Un elemento `null` o `false`
 * hace que el resultado sea false; una lista vacía devuelve true.
 *
 * @return true si todos los elementos son `true`, false en caso contrario.
 */
fun List<Boolean?>.allTrue(): Boolean {
    // This stops at the first null or false. An empty list returns true.
    forEach { if (it != true) return false }
    return true
}

/**
 * Comprueba que la lista no contenga ningún elemento `null`.
 */
fun List<Any?>.hasNoNulls(): Boolean = filter { it == null }.isEmpty()
