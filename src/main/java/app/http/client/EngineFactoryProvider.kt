package app.http.client

import io.ktor.client.engine.HttpClientEngineFactory

/** An interface for accessing an engine factory instance. */
public interface EngineFactoryProvider {
    /**
     * The star projection lets any engine factory type be exposed.
     */
    public val engineFactory: HttpClientEngineFactory<*>
}
