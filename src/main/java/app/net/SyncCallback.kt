/*
 * Keeps the locally stored static transit data (lines, stops, stop-line links, time bands and
 * sales points) in step with a remote API, then sends the user on to the main screen. checkAndSync
 * reads the single configuration row. If the last sync is under eight hours old, it redirects at
 * once; otherwise it calls EmtCoreClient with the stored hash and registers itself as the Retrofit
 * callback. onResponse parses the JSON with Gson and hands the result to persistSyncResponse,
 * which links children to parents, collects them in sets and runs SyncWriteTask inside one ORMLite
 * transaction. That task replaces the tables, prunes favorites and stores the new hash and
 * timestamp. The activity is held weakly, so each step fetches it again and skips database work
 * when it is gone.
 */
package app.net

import android.content.Intent
import android.widget.ProgressBar
import app.core.AppLog
import app.dao.PojoDao
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.misc.TransactionManager
import es.beldevo.emt.activities.AbstractSincronizerActivity
import es.beldevo.emt.activities.MainActivity
import es.beldevo.emt.model.Configuracion
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.Callable
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sincronizador principal de datos estáticos y estancos
 */
class SyncCallback(activity: AbstractSincronizerActivity) : Callback<ResponseBody> {
    private val tag: String = SyncCallback::class.java.simpleName
    /**
     * Every use calls get() again and may receive null once the activity has been collected, so
     * each database step is optional.
     */
    private val activityRef: WeakReference<AbstractSincronizerActivity> = WeakReference(activity)
    /**
     * Set just before the transaction starts and cleared as the last step of SyncWriteTask.call;
     * the wait loop after the transaction polls it.
     */
    private var busy = false
    /**
     * The hash sent with the request; checkAndSync overwrites it from the stored configuration.
     */
    private var pendingHash: String = "0"

    init {
        // Asegurar que existe la fila de configuración con hash por defecto
        try {
            val activity = activityRef.get()
            val conn = activity?.synchronizer

            // Null when the activity or its synchronizer is gone, in which case no row is created.
            val configuracionDao: Dao<Configuracion, Long>? = conn?.getConfiguracionDao()

            val cfg: Configuracion? = configuracionDao?.queryForAll()?.firstOrNull()
            if (cfg == null) {
                val nueva = Configuracion().apply {
                    hashCode = "0"
                    // Long.MIN_VALUE makes the eight-hour test in checkAndSync false, so the first
                    // check always sends a request.
                    lastSynchronizationTime = Long.MIN_VALUE
                }
                configuracionDao?.create(nueva)
            }
        } catch (e: Exception) {
            // DAO errors are logged and swallowed, so construction still completes.
            AppLog.logErrorWithException(tag, "init", e)
        }
    }

    /**
     * Redirige a pantalla principal
     */
    private fun redirectToMain() {
        if (activityRef.get()?.progressBar != null && activityRef.get()?.progressBar!!.isShown()) activityRef.get()?.progressBar?.visibility = ProgressBar.INVISIBLE
        val activity = activityRef.get()
        // Starting MainActivity is skipped when already on it; otherwise the current screen is
        // finished and drops off the back stack.
        if (activity != null && activity !is MainActivity) {
            val intent = Intent(activity, MainActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        }
    }

    /**
     * Persiste la información estática obtenida de la API
     */
    private fun persistSyncResponse(
        lineas: List<es.beldevo.emt.model.Linea>?,
        estancos: List<es.beldevo.emt.model.PuntoVenta>?,
        hash: String?
    ) {
        // The sets drop entries equal under each model's equals/hashCode and keep first-seen
        // order, so a stop shared by several lines is inserted once.
        val linesSet: MutableSet<es.beldevo.emt.model.Linea> = LinkedHashSet()
        val parsSet: MutableSet<es.beldevo.emt.model.Parada> = LinkedHashSet()
        val plSet: MutableSet<es.beldevo.emt.model.ParadaLinea> = LinkedHashSet()
        val pfSet: MutableSet<es.beldevo.emt.model.ParadaLineaFranja> = LinkedHashSet()
        val salesPointsSet: MutableSet<es.beldevo.emt.model.PuntoVenta> = LinkedHashSet()

        var order = 0
        if (lineas != null) {
            for (l in lineas) {
                for (pl in l.getParadasLinea()) {
                    // Sets the back-reference so the stop-line row is written with its line.
                    pl.linea = l
                    val pa = pl.parada
                    // Stop-line entries without a stop are skipped, together with their time
                    // bands.
                    if (pa != null) {
                        parsSet.add(pa)
                        plSet.add(pl)
                        for (franja in pl.getFranjas()) {
                            franja.paradaLinea = pl
                        }
                        pfSet.addAll(pl.getFranjas())
                    }
                }
                // Orden is the position in the API list: 0, 1, 2, and so on. It counts every line,
                // including lines with no stop entries.
                l.setOrden(order++)
                linesSet.add(l)
            }
        }
        if (estancos != null) {
            salesPointsSet.addAll(estancos)
        }

        // Persistir en BD sólo si hay datos
        if (linesSet.isEmpty()
            || parsSet.isEmpty()
            || plSet.isEmpty()
        ) {
            // Nothing is written and the stored hash and timestamp stay as they were. Sales points
            // alone are therefore never saved.
            return
        }
        val activity = activityRef.get()
        // Without a connection source, the transaction and the wait are skipped.
        val cn = activity?.synchronizer?.connectionSource
        if (cn != null) {
            busy = true

            // ORMLite runs call() on this thread and commits, or rolls back and rethrows if it
            // throws.
            TransactionManager.callInTransaction(
                cn,
                SyncWriteTask(
                    linesSet,
                    parsSet,
                    plSet,
                    pfSet,
                    salesPointsSet,
                    hash
                )
            )

            // barrera sencilla para forzar sincronización
            while (busy) {
                // avanza automáticamente cuando se libera "busy"
            }
        }
    }

    /**
     * Encapsula las escrituras necesarias en una sola tarea para que se ejecuten en
     * una misma transacción.
     */
    private inner class SyncWriteTask(
        private val lines: Collection<es.beldevo.emt.model.Linea>,
        private val stops: Collection<es.beldevo.emt.model.Parada>,
        private val stopLines: Collection<es.beldevo.emt.model.ParadaLinea>,
        private val stopLineBands: Collection<es.beldevo.emt.model.ParadaLineaFranja>,
        salesPoints: Collection<es.beldevo.emt.model.PuntoVenta>,
        private val hash: String?
    ) :
        Callable<Void?> {
        /**
         * Filled in init from the synchronizer; they stay null when the activity is gone, and the
         * ?. calls then do nothing.
         */
        private var lineCache: PojoDao<es.beldevo.emt.model.Linea, String>? = null
        private var stopCache: PojoDao<es.beldevo.emt.model.Parada, Long>? = null
        private var stopLineBandCache: PojoDao<es.beldevo.emt.model.ParadaLineaFranja, Long>? = null
        private var stopLineCache: PojoDao<es.beldevo.emt.model.ParadaLinea, Long>? = null
        private var salePointCache: PojoDao<es.beldevo.emt.model.PuntoVenta, Long>? = null
        private var favoritesDao: Dao<es.beldevo.emt.model.Favorita, String>? = null
        private var configDao: Dao<es.beldevo.emt.model.Configuracion, Long>? = null
        private val salesPoints: Collection<es.beldevo.emt.model.PuntoVenta>

        init {
            this.salesPoints = salesPoints

            val activity = activityRef.get()
            val db = activity?.synchronizer
            if (db != null) {
                lineCache = db.getLineaDao()
                stopCache = db.getParadaDao()
                stopLineBandCache = db.getParadaLineaFranjaDao()
                stopLineCache = db.getParadaLineaDao()
                salePointCache = db.getPuntoVentaDao()
                favoritesDao = db.getFavoritaDao()
                configDao = db.getConfiguracionDao()
            }
        }

        /**
         * Tables are emptied children-first (sales points, bands, stop-lines, stops, lines) and
         * refilled parents-first.
         */
        override fun call(): Void? {
            // Vaciado de caché
            if (salePointCache != null) salePointCache?.deleteBuilder()?.delete()
            if (stopLineBandCache != null) stopLineBandCache?.deleteBuilder()?.delete()
            if (stopLineCache != null) stopLineCache?.deleteBuilder()?.delete()
            if (stopCache != null) stopCache?.deleteBuilder()?.delete()
            if (lineCache != null) lineCache?.deleteBuilder()?.delete()

            lineCache?.createAll(lines)
            stopCache?.createAll(stops)
            stopLineCache?.createAll(stopLines)
            stopLineBandCache?.createAll(stopLineBands)
            salePointCache?.createAll(salesPoints)

            // Limpiar favoritos obsoletos
            for (fav in favoritesDao!!.queryForAll()) {
                // A two-part id such as "123/L1" is kept only if line L1 still exists. A one-part
                // id such as "123" or "123/" is checked as stop 123.
                val pId = fav.id
                // With limit 0 and trailing empty parts dropped, "123/" yields just ["123"].
                val params: Array<String> = Regex("/").split(pId, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                val p0 = params.firstOrNull()
                val p1 = params.getOrNull(1)
                if (p0 != null && p1 != null) {
                    if (lineCache?.queryForId(p1) == null) {
                        favoritesDao?.deleteById(pId)
                    }
                } else if (p0 != null) {
                    if (stopCache?.queryForId(p0.toLong()) == null) {
                        favoritesDao?.deleteById(pId)
                    }
                }
            }

            // Actualizar configuración (hash + timestamp)
            var cfg: es.beldevo.emt.model.Configuracion? = configDao?.queryForAll()?.firstOrNull()
            if (cfg == null) {
                cfg = es.beldevo.emt.model.Configuracion()
            }
            // A null hash is stored as "0", the same as the initial value.
            cfg.hashCode = hash ?: "0"
            cfg.lastSynchronizationTime = Date().time
            configDao?.createOrUpdate(cfg)

            // Lets the wait loop in persistSyncResponse exit.
            busy = false
            return null
        }
    }

    /**
     * Actualiza el registro de marca de la última sincronización
     */
    private fun updateSyncTime() {
        val activity = activityRef.get()
        val configuracionDao: Dao<Configuracion, Long>? = activity?.synchronizer?.getConfiguracionDao()

        // Only an existing row is refreshed; with no row, nothing changes. A new timestamp
        // restarts the eight-hour window.
        val cfg: Configuracion? = configuracionDao?.queryForAll()?.firstOrNull()
        if (cfg != null) {
            cfg.lastSynchronizationTime = Date().time
            configuracionDao?.createOrUpdate(cfg)
        }
    }

    /**
     * Maneja el caso de no obtener respuesta de la API
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // No database change is made, so the next checkAndSync requests again.
        redirectToMain()
    }

    /**
     * Comprueba si es necesario sincronizar los datos
     */
    fun checkAndSync() {
        val now = Date().time
        val activity = activityRef.get()
        val configuracionDao = activity?.synchronizer?.getConfiguracionDao()
        val cfg: Configuracion? = configuracionDao?.queryForAll()?.firstOrNull()
        // With no configuration row, the hash defaults to "0".
        val storedHash: String? = cfg?.hashCode ?: "0"
        val lastSynchronizationTime = cfg?.lastSynchronizationTime

        // Ventana de 8 horas desde la última sincronización
        if (lastSynchronizationTime != null && lastSynchronizationTime >= now - 1000L * 60 * 60 * 8) {
            redirectToMain()
            return
        }

        pendingHash = storedHash ?: "0"
        // The call is asynchronous; its result arrives in onResponse or onFailure on this object.
        EmtCoreClient(activityRef.get()).getDatosEstaticosAsync(pendingHash, this)
    }

    /**
     * Callback principal ante respuesta de la API
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // A non-successful HTTP status stores nothing and only redirects.
        if (response.isSuccessful()) {
            val body = response.body()
            // string() reads the whole body into memory in one pass.
            val json: String? = body?.string()
            // The stored hash is left untouched; only the timestamp is refreshed.
            if (json == null || json.isEmpty()) {
                // Respuesta vacía -> actualizar la marca de tiempo
                updateSyncTime()
            } else {
                try {
                    val gson: Gson = Gson()
                    val respuestaSincronizacion: es.beldevo.emt.model.RespuestaSincronizacion? =
                        gson.fromJson(json, es.beldevo.emt.model.RespuestaSincronizacion::class.java)

                    // If Gson yields null, all three arguments are null, and persistSyncResponse
                    // returns without writing.
                    persistSyncResponse(
                        respuestaSincronizacion?.datos,
                        respuestaSincronizacion?.puntosDeVenta,
                        respuestaSincronizacion?.hashCode
                    )
                } catch (_: JsonSyntaxException) {
                    // Error de parseo: simplemente redirigimos a la app
                }
            }
        }
        // Reached after success, an empty body, a parse error and a non-successful status.
        redirectToMain()
    }
}
