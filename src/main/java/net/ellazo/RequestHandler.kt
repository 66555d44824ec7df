package net.ellazo

import call.Call
import request.Request

public interface RequestHandler {
    /**
     * Suspends until the request has produced a Call.
     */
    public suspend fun process(request: Request): Call
}
