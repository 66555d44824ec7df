package net.ellazo

import response.Response

public open class BadResponseException(@Transient private val response: Response) :
    IllegalStateException("Bad response: $response")
