/*
 * Describes an HTTP message body in one of four forms: none, a byte array, a readable channel, or
 * a suspending writer.
 */
package app.http.body

import io.ktor.http.ContentType
import io.ktor.http.Headers
import kotlinx.coroutines.io.ByteReadChannel
import kotlinx.coroutines.io.ByteWriteChannel

sealed class Body {

    /**
     * Content type, length and headers default to unknown or empty; subclasses override them when
     * known.
     */
    open val contentType: ContentType?
        get() = null

    open val contentLength: Long?
        get() = null

    open val headers: Headers
        get() = Headers.Empty

    abstract class EmptyBody : Body()

    abstract class ByteArrayBody : Body() {
        abstract fun bytes(): ByteArray
    }

    abstract class ChannelBody : Body() {
        abstract fun readChannel(): ByteReadChannel
    }

    abstract class SuspendWriteBody : Body() {
        abstract suspend fun writeTo(channel: ByteWriteChannel)
    }
}
