/*
 * Applies block to a new ClientConfig, builds an engine from the factory with its
 * engineConfigBlock, and wraps both in an HttpClient.
 */
package app.http.client

import cb.b_2
import cb.c_2

public object HttpClientFactory {
    public fun <T : b_2> create(
        engineFactory: c_2<out T>,
        block: ClientConfig<T>.() -> Unit
    ): HttpClient {
        val config = ClientConfig<T>().apply(block)
        val engine = engineFactory.a(config.engineConfigBlock)
        return HttpClient(engine, config)
    }

}
