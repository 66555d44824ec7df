package net.ellazo

import response.Response

/**
 * Message reports the requested URL and status of the redirect.
 */
public class RedirectException(response: Response) :
    BadResponseException(response) {

    override val message: String =
        "Unhandled redirect: ${response.call.request.url}. Status: ${response.status}"
}
