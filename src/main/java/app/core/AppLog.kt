/*
 * Wraps android.util.Log so that debug, info and verbose output is written only in debug builds,
 * while warnings and errors are always written. Two-part messages are joined by logMessages as
 * "first - second", and single messages pass through formatMessage unchanged.
 */
package app.core

import android.util.Log
import es.beldevo.emt.BuildConfig

object AppLog {
    private fun formatMessage(message: String): String {
        return message
    }

    /**
     * Joins the parts with a spaced hyphen, so ("Load", "timeout") gives "Load - timeout"; a null
     * first part would print as null.
     */
    private fun logMessages(message1: String?, message2: String): String {
        return "$message1 - $message2"
    }

    fun debug(tag: String,message: String){
        if (BuildConfig.DEBUG) Log.d(tag, formatMessage(message))
    }
    fun debugDetails(tag: String, firstMessage: String, secondMessage: String) {
        if (BuildConfig.DEBUG) Log.d(tag, logMessages(firstMessage, secondMessage))
    }

    fun info(tag: String, message: String) {
        if (BuildConfig.DEBUG) Log.i(tag, formatMessage(message))
    }
    fun infoDetails(tag: String, firstMessage: String, secondMessage: String) {
        if (BuildConfig.DEBUG) Log.i(tag, logMessages(firstMessage, secondMessage))
    }

    fun logError(tag: String, firstMessage: String, secondMessage: String) {
        Log.e(tag, logMessages(firstMessage, secondMessage))
    }

    /**
     * Logs only the exception's class name, without its message or stack trace.
     */
    fun logException(tag: String, exception: Exception) {
        Log.e(tag, formatMessage(exception.javaClass.name))
    }

    /**
     * Appends the exception message in parentheses when there is one, as in "Fetch failed -
     * java.io.IOException (reset)", and otherwise just the class name.
     */
    fun logErrorWithException(tag: String, message: String, exception: Exception) {
        if (exception.message != null) Log.e(tag, logMessages(message, exception.javaClass.name + " (" + exception.message + ")")) else Log.e(tag, logMessages(message, exception.javaClass.name))
    }

    fun verboseDetails(tag: String, firstMessage: String, secondMessage: String) {
        if (BuildConfig.DEBUG) Log.v(tag, logMessages(firstMessage, secondMessage))
    }

    fun logWarning(tag: String, messsage: String) {
        Log.w(tag, formatMessage(messsage))
    }
    fun logWarningDetails(tag: String, firstMessage: String, secondMessage: String) {
        Log.w(tag, logMessages(firstMessage, secondMessage))
    }
}
