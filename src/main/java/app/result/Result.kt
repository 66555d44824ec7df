package app.result

/**
 * Clase para representar el resultado de una operación que puede tener éxito o fallo.
 * La clase Success contiene el resultado de la operación.
 * La clase Failure contiene la excepción que ha ocurrido durante la operación.
 *
 * @param T Tipo de dato del resultado de la operación.
 */
sealed class Result<out T>{

    /**
     * Clase que representa el resultado de una operación exitosa.
     *
     * @property value El resultado de la operación.
     */
    class Success<out T>(val value: T):Result<T>()

    /**
     * Clase que representa el resultado de una operación fallida.
     *
     * @property exception La excepción que ha ocurrido durante la operación.
     */
    class Failure(val exception: Throwable):Result<Nothing>()

    /**
     * Obtiene el resultado de la operación o lanza la excepción asociada a la operación fallida.
     *
     * @return El resultado de la operación.
     * @throws Throwable La excepción asociada a la operación fallida.
     */
    fun getOrThrow(): T {
        /**
         * This when must be exhaustive because the class is sealed, so a new subclass breaks
         * compilation until it is handled here. Failure rethrows the stored Throwable as is,
         * including Errors and checked exceptions.
         */
        return when(this){
            is Success -> value
            is Failure -> throw exception
        }
    }
}
