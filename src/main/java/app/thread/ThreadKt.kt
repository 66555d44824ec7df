package app.thread

/**
 * Crea un hilo que ejecutara el proceso indicado y, si se indica, lo lanza.
 *
 * @param start Indica si se debe lanzar inmediatamente el hilo. Por defecto es true.
 * @param daemon Indica si el hilo debe ser de tipo "daemon". Por defecto es false.
 * @param loader El ClassLoader del contexto para usar por el hilo. Por defecto es null.
 * @param name El nombre del hilo. Si es null se asignara uno por defecto.
 * @param priority La prioridad del hilo. Si es menor o igual que 0, se ignorara y usara el valor por defecto.
 * @param block Proceso que se ejecutara en el hilo.
 *
 * @return El hilo creado.
 */
fun startThread(start: Boolean = true, daemon: Boolean = false, loader: ClassLoader? = null,
                name: String? = null, priority: Int = -1, block: () -> Unit): Thread {

    // Overriding run() means block runs only on the new thread after start(). Calling run()
    // directly would run it on the caller's thread.
    val t = object: Thread() {
        override fun run() {
            block()
        }
    }
    // Each property is set before start(). setDaemon throws IllegalThreadStateException once the
    // thread is alive.
    if (daemon) t.isDaemon = true
    if (priority > 0) t.priority = priority
    if (name != null) t.name = name
    if (loader != null) t.contextClassLoader = loader
    // When start is false, the caller must call start() itself.
    if (start) t.start()
    return t
}
