/*
 * Base exception for HTTP responses treated as bad; its message embeds the response.
 */
package net.ellazo

import io.ktor.client.response.HttpResponse

public open class BadResponseException(@Transient private val response: HttpResponse) :
    IllegalStateException("Bad response: $response")
