/*
 * Exception carrying a private integer error code and no message.
 */
package app.core

class CodedException(private val errorCode: Int) : Exception() {
    companion object
}
