package app.client

import app.login.model.RequestLogin
import app.login.model.ResponseLogin

/**
 * Remote side of the user's login.
 */
interface RemoteClient {

    /**
     * Opens the user's session on the server; null when the answer has no body.
     */
    fun login(request: RequestLogin): ResponseLogin?
}
