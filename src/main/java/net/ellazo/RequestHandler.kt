/*
 * Contract for suspending handlers that turn a prepared request builder into a completed client
 * call.
 */
package net.ellazo

import io.ktor.client.call.HttpClientCall
import io.ktor.client.request.HttpRequestBuilder

public interface RequestHandler {
    public suspend fun process(request: HttpRequestBuilder): HttpClientCall
}
