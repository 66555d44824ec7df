/*
 * Base exception that carries a numeric error code; ClientException and ServerException extend it.
 */
package app.errors3

open class ApiException(val code: Int) : Exception()
