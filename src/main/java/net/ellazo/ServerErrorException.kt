/*
 * BadResponseException for server errors; it replaces the base message with the request URL and
 * status.
 */
package net.ellazo

import io.ktor.client.response.HttpResponse

public class ServerErrorException(response: HttpResponse) :
    BadResponseException(response) {

    override val message: String =
        "Server error(${response.call.request.url}: ${response.status}."
}
