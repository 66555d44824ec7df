package app.http.client

import cb.c_2

/** An interface for accessing an engine factory instance. */
public interface EngineFactoryProvider {
    /**
     * The star projection lets any engine factory type be exposed.
     */
    public val engineFactory: c_2<*>
}
