package net.ellazo

import response.Response

/**
 * Message reports the requested URL and the server's error status.
 */
public class ServerErrorException(response: Response) :
    BadResponseException(response) {

    override val message: String =
        "Server error(${response.call.request.url}: ${response.status}."
}
