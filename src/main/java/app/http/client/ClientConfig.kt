/*
 * Collects client flags, per-feature configuration and named hooks, then replays them onto an
 * HttpClient. install chains configure blocks per feature key and registers one installer per key.
 * applyTo runs those installers, then the hooks. Each installer reads the featureConfigs of
 * client.config when it runs, not when it was registered. mergeFrom copies another config's flags
 * and entries into this one.
 */
package app.http.client

import cb.b_2
import net.ellazo.g_2
import net.ellazo.h_2
import kb.a_2
import kb.d_2

class ClientConfig<T : b_2> {
    public val engineConfigBlock: T.() -> Unit = {}
    public var followRedirects: Boolean = true
        private set
    public var expectSuccess: Boolean = true
        private set
    public var useDefaultTransformers: Boolean = true
        private set

    /**
     * Holds at most one installer per feature key, so repeat installs only extend featureConfigs.
     */
    private val requestInstallers: MutableMap<a_2<*>, (HttpClient) -> Unit> = mutableMapOf()
    /**
     * Each value runs the block stored earlier for the key, then the new one: install(f) { a() }
     * followed by install(f) { b() } applies a, then b, to one builder.
     */
    private val featureConfigs: MutableMap<a_2<*>, Function1<Any, Unit>> = mutableMapOf()
    private val clientHooks: MutableMap<String, (HttpClient) -> Unit> = mutableMapOf()

    public fun applyTo(client: HttpClient) {

        // Instalar cada configuración en el cliente
        requestInstallers.values.forEach { it.invoke(client) }

        // Hooks run only after every feature installer has run.
        clientHooks.values.forEach { hook -> hook(client) }
    }

    public fun <TBuilder, TFeature> install(
        feature: g_2<out TBuilder, TFeature>,
        configure: TBuilder.() -> Unit = {}
    ) {
        // Obtener configuración previa
        val previous = featureConfigs[feature.key]

        // Registrar configuración
        featureConfigs[feature.key] = { config: Any ->
            previous?.invoke(config)
            @Suppress("UNCHECKED_CAST")
            configure(config as TBuilder)
        }

        // Comprobar ya añadido
        if (requestInstallers.containsKey(feature.key)) return

        // Preparar método de instalación asociado en el cliente
        requestInstallers[feature.key] = { client ->
            // Obtener atributos
            val attributes = client.attributes.f(h_2.b()) { d_2.a(true) }

            // Obtener configuración de la característica desde la configuración del cliente
            @Suppress("UNCHECKED_CAST")
            val instance = feature.a(client.config.featureConfigs[feature.key]!!)

            // Instalar feature en el cliente
            feature.b(instance, client)

            // Añadir llave y valor a atributos
            attributes.c(feature.key, instance)
        }
    }

    public fun addHook(key: String, block: (HttpClient) -> Unit) {
        clientHooks[key] = block
    }

    public fun mergeFrom(other: ClientConfig<out T>) {
        followRedirects = other.followRedirects
        expectSuccess = other.expectSuccess
        useDefaultTransformers = other.useDefaultTransformers

        // putAll replaces entries with equal keys, so for a shared feature the other config's
        // chained block replaces this one's instead of extending it.
        requestInstallers.putAll(other.requestInstallers)
        featureConfigs.putAll(other.featureConfigs)
        clientHooks.putAll(other.clientHooks)
    }
}
