/*
 * Exception for 4xx responses; its message names the requested URL and the returned status.
 */
package net.ellazo

import io.ktor.client.response.HttpResponse

class ClientRequestException(response: HttpResponse) :
    BadResponseException(response) {
    override val message: String = "Client request(" + response.call.request.url + ") " +
            "invalid: ${response.status}"
}
