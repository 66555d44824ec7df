/*
 * BadResponseException for unhandled redirects; its message gives the request URL and response
 * status.
 */
package net.ellazo

import io.ktor.client.response.HttpResponse

public class RedirectException(response: HttpResponse) :
    BadResponseException(response) {

    override val message: String =
        "Unhandled redirect: ${response.call.request.url}. Status: ${response.status}"
}
