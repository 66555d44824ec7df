/*
 * Opens the "emt.db" SQLite database through ORMLite at schema version 17 and hands out one cached
 * DAO per entity. onCreate builds every table on a fresh database, and onUpgrade migrates older
 * schemas through cumulative version steps. Each get method looks up its DAO on first call and
 * stores it in a nullable field. Each peek method returns that field as it stands, so it gives
 * null until the matching get method has run. close resets the app-wide EmtApp.dataService and the
 * configuration DAO cache.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.core.AppLog
import app.dao.PojoDao
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import es.beldevo.emt.EmtApp
import es.beldevo.emt.model.Aviso
import es.beldevo.emt.model.Configuracion
import es.beldevo.emt.model.Favorita
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.model.ParadaLineaFranja
import es.beldevo.emt.model.ParadaLineaSolicitada
import es.beldevo.emt.model.PuntoVenta
import es.beldevo.emt.model.TarjetaEMT
import es.beldevo.emt.model.Trayecto
import es.beldevo.emt.model.tronos.Cofradia
import es.beldevo.emt.model.tronos.Trono
import es.beldevo.emt.model.tronos.TronosVistosNotificados
import es.beldevo.emt.zalvoto.model.entities.TicketEntity
import java.sql.SQLException

/**
 * The 17 passed to the superclass is the schema version: a database stored at a lower version goes
 * through onUpgrade with that oldVersion, and a new database goes through onCreate only.
 */
class EmtDatabaseHelper(private val context: Context) :
    OrmLiteSqliteOpenHelper(context, "emt.db", null, 17) {

    /**
     * Tag for every AppLog call in this helper.
     */
    private val tag = EmtDatabaseHelper::class.java.simpleName
    /**
     * Each DAO field below stays null until its get method runs. After that, the field keeps the
     * DAO, so getDao runs at most once per entity. The exception is configuracionDao, which close
     * sets back to null.
     */
    private var configuracionDao: Dao<Configuracion, Long>? = null
    private var lineaDao: PojoDao<Linea, String>? = null
    private var paradaDao: PojoDao<Parada, Long>? = null
    private var cofradiaDao: PojoDao<Cofradia, Long>? = null
    private var paradaLineaDao: PojoDao<ParadaLinea, Long>? = null
    private var paradaLineaFranjaDao: PojoDao<ParadaLineaFranja, Long>? = null
    private var favoritaDao: Dao<Favorita, String>? = null
    private var puntoVentaDao: PojoDao<PuntoVenta, Long>? = null
    private var avisoDao: PojoDao<Aviso, Long>? = null
    private var tarjetaEmtDao: PojoDao<TarjetaEMT, Long>? = null
    private var paradaLineaSolicitadaDao: Dao<ParadaLineaSolicitada, Long>? = null
    private var trayectoDao: PojoDao<Trayecto, Long>? = null
    private var tronoDao: PojoDao<Trono, Long>? = null
    private var tronosVistosNotificadosDao: PojoDao<TronosVistosNotificados, Long>? = null
    private var ticketEntityDao: PojoDao<TicketEntity, Long>? = null

    init {
        AppLog.info(tag, "DataServiceHelper!")
    }

    /**
     * Does not load the DAO, so it returns null if getAvisoDao has not been called yet.
     */
    fun peekAvisoDao(): PojoDao<Aviso, Long>? {
        return avisoDao
    }

    /**
     * Also returns null after close, because close clears this field.
     */
    fun peekConfiguracionDao(): Dao<Configuracion, Long>? {
        return this.configuracionDao
    }

    /**
     * Uses the same lazy pattern as the other get methods. The first call asks ORMLite's getDao
     * for the entity class and stores the result, and later calls return the stored DAO.
     */
    fun getConfiguracionDao(): Dao<Configuracion, Long> {
        if (configuracionDao == null) {
            configuracionDao = getDao(Configuracion::class.java)
        }
        // The cast is needed because the field is a mutable nullable property, which Kotlin cannot
        // smart-cast to non-null after the check.
        return configuracionDao as Dao<Configuracion, Long>
    }

    fun getFavoritaDao(): Dao<Favorita, String> {
        if (favoritaDao == null) {
            favoritaDao = getDao(Favorita::class.java)
        }
        return favoritaDao as Dao<Favorita, String>
    }

    fun getLineaDao(): PojoDao<Linea, String> {
        if (lineaDao == null) {
            lineaDao = getDao(Linea::class.java)
        }
        return lineaDao as PojoDao<Linea, String>
    }

    fun getParadaLineaSolicitadaDao(): Dao<ParadaLineaSolicitada, Long> {
        if (paradaLineaSolicitadaDao == null) {
            paradaLineaSolicitadaDao = getDao(ParadaLineaSolicitada::class.java)
        }
        return paradaLineaSolicitadaDao as Dao<ParadaLineaSolicitada, Long>
    }

    fun getParadaDao(): PojoDao<Parada, Long> {
        if (paradaDao == null) {
            // The DAO returned by getDao is cast to PojoDao before it is stored, so the field
            // holds the PojoDao type that callers receive.
            paradaDao = getDao(Parada::class.java) as PojoDao<Parada, Long>
        }
        return paradaDao as PojoDao<Parada, Long>
    }

    fun getParadaLineaDao(): PojoDao<ParadaLinea, Long> {
        if (paradaLineaDao == null) {
            paradaLineaDao = getDao(ParadaLinea::class.java) as PojoDao<ParadaLinea, Long>
        }
        return paradaLineaDao as PojoDao<ParadaLinea, Long>
    }

    fun getParadaLineaFranjaDao(): PojoDao<ParadaLineaFranja, Long> {
        if (paradaLineaFranjaDao == null) {
            paradaLineaFranjaDao =
                getDao(ParadaLineaFranja::class.java) as PojoDao<ParadaLineaFranja, Long>
        }
        return paradaLineaFranjaDao as PojoDao<ParadaLineaFranja, Long>
    }

    fun getPuntoVentaDao(): PojoDao<PuntoVenta, Long> {
        if (puntoVentaDao == null) {
            puntoVentaDao = getDao(PuntoVenta::class.java) as PojoDao<PuntoVenta, Long>
        }
        return puntoVentaDao as PojoDao<PuntoVenta, Long>
    }

    fun getAvisoDao(): PojoDao<Aviso, Long> {
        if (avisoDao == null) {
            avisoDao = getDao(Aviso::class.java) as PojoDao<Aviso, Long>
        }

        return avisoDao as PojoDao<Aviso, Long>
    }

    /**
     * Clears the app-wide EmtApp.dataService only when this helper was built with the EmtApp
     * context. Only configuracionDao is reset; the other cached DAOs stay set after close.
     */
    override fun close() {
        // The parent close runs first, and the local resets follow it.
        super.close()
        if (context is EmtApp) {
            // A helper built with some other Context leaves the shared reference untouched.
            EmtApp.dataService = null
        }
        configuracionDao = null
    }

    fun getTarjetaEmtDao(): PojoDao<TarjetaEMT, Long> {
        if (tarjetaEmtDao == null)
            tarjetaEmtDao = getDao(TarjetaEMT::class.java) as PojoDao<TarjetaEMT, Long>
        return tarjetaEmtDao as PojoDao<TarjetaEMT, Long>
    }

    fun getTicketEntityDao(): PojoDao<TicketEntity, Long> {
        if (ticketEntityDao == null)
            ticketEntityDao = getDao(TicketEntity::class.java) as PojoDao<TicketEntity, Long>
        return ticketEntityDao as PojoDao<TicketEntity, Long>
    }

    fun getTrayectoDao(): PojoDao<Trayecto, Long> {
        if (trayectoDao == null) trayectoDao = getDao(Trayecto::class.java) as PojoDao<Trayecto, Long>

        return trayectoDao as PojoDao<Trayecto, Long>
    }

    /**
     * Returns the cached Trono DAO or null, without calling getDao.
     */
    fun peekTronoDao(): PojoDao<Trono, Long>? {
        return tronoDao
    }

    fun getTronoDao(): PojoDao<Trono, Long> {
        if (tronoDao == null) {
            tronoDao = getDao(Trono::class.java) as PojoDao<Trono, Long>
        }

        return tronoDao as PojoDao<Trono, Long>
    }

    fun getTronosVistosNotificadosDao(): PojoDao<TronosVistosNotificados, Long> {
        if (tronosVistosNotificadosDao == null) {
            tronosVistosNotificadosDao =
                getDao(TronosVistosNotificados::class.java) as PojoDao<TronosVistosNotificados, Long>
        }

        return tronosVistosNotificadosDao as PojoDao<TronosVistosNotificados, Long>
    }

    fun getCofradiaDao(): PojoDao<Cofradia, Long> {
        if (cofradiaDao == null) cofradiaDao = getDao(Cofradia::class.java) as PojoDao<Cofradia, Long>

        return cofradiaDao as PojoDao<Cofradia, Long>
    }

    /**
     * Runs only when the database file is new. It creates all 15 entity tables from their ORMLite
     * annotations. Each table listed here should also have its own upgrade step in onUpgrade, or
     * older installs will lack it.
     */
    override fun onCreate(db: SQLiteDatabase, cs: ConnectionSource) {
        AppLog.info(tag, "onCreate SQLiteDatabase")
        try {
            TableUtils.createTable(cs,  Configuracion::class.java)
            TableUtils.createTable(cs, Linea::class.java)
            TableUtils.createTable(cs, Parada::class.java)
            TableUtils.createTable(cs, ParadaLineaFranja::class.java)
            TableUtils.createTable(cs, ParadaLinea::class.java)
            TableUtils.createTable(cs, Favorita::class.java)
            TableUtils.createTable(cs, PuntoVenta::class.java)
            TableUtils.createTable(cs, Aviso::class.java)
            TableUtils.createTable(
                cs,
                TarjetaEMT::class.java
            )
            TableUtils.createTable(cs, ParadaLineaSolicitada::class.java)
            TableUtils.createTable(cs, Trayecto::class.java)
            TableUtils.createTable(cs, Cofradia::class.java)
            TableUtils.createTable(
                cs,
                Trono::class.java
            )
            TableUtils.createTable(cs,
                TronosVistosNotificados::class.java
            )
            TableUtils.createTable(cs, TicketEntity::class.java)
        } catch (e: SQLException) {
            AppLog.logErrorWithException(tag, "onCreate No se puede crear la base de datos", e)
            // The first SQLException stops the remaining createTable calls. It is rethrown
            // unchecked, so opening the database fails instead of going on with some tables
            // missing.
            throw RuntimeException(e)
        }
    }

    /**
     * Steps are cumulative and run in order: a database at version 6 runs every block from v7 to
     * v17. The DAOs are loaded through their get methods, as the fields stay null until then.
     */
    override fun onUpgrade(db: SQLiteDatabase, cs: ConnectionSource, oldVersion: Int, newVersion: Int) {
        AppLog.info(tag, "onUpgrade SQLiteDatabase")
        try {

            // Adds the nombre column and then fills it for the favourites already stored, because
            // old rows would otherwise keep nombre empty.
            if (oldVersion < 7) {
                AppLog.infoDetails(tag, "onUpgrade", "from versions under v7")
                // The backticked table name must match the table name the Favorita entity maps to.
                getFavoritaDao().executeRaw("ALTER TABLE `favoritas` ADD COLUMN nombre TEXT;")

                val favoritas: List<Favorita>? = getFavoritaDao().queryForAll()
                if (favoritas != null) {
                    for (favorita in favoritas) {
                        // Names the favourite after its line, or after its stop when it has no line
                        try {
                            // A null codLinea makes the !! throw NullPointerException, which the
                            // catch turns into the stop fallback. For example, codLinea null with
                            // codParada 123 gives nombre "123". If both codes are null, the second
                            // !! throws out of onUpgrade, because the outer catch only handles
                            // SQLException.
                            favorita.nombre = favorita.codLinea!!.toString()

                        } catch (e: NullPointerException) {
                            favorita.nombre = favorita.codParada!!.toString()
                        }
                        // Writes the new name back, matching the row by its id.
                        getFavoritaDao().update(favorita)
                    }
                }
            }

            if (oldVersion < 8) {
                AppLog.infoDetails(tag, "onUpgrade", "from versions under v8")
                // The SQL names its own table, `lineas`, so the Favorita DAO here only serves to
                // run the raw statement.
                getFavoritaDao().executeRaw("ALTER TABLE `lineas` ADD COLUMN avisoSinHorarioEs TEXT;")
                getFavoritaDao().executeRaw("ALTER TABLE `lineas` ADD COLUMN avisoSinHorarioEn TEXT;")
            }

            if (oldVersion < 9) {
                AppLog.infoDetails(tag, "onUpgrade", "from versions under v9")
                // aceptado gets DEFAULT 0 so that rows have a value without an explicit write.
                getAvisoDao().executeRaw("ALTER TABLE `avisos` ADD COLUMN aceptado SMALLINT DEFAULT 0;")
                getAvisoDao().executeRaw("ALTER TABLE `avisos` ADD COLUMN fecha TEXT;")
                getAvisoDao().executeRaw("ALTER TABLE `avisos` ADD COLUMN fechaFinVigencia TEXT;")
                getAvisoDao().executeRaw("ALTER TABLE `avisos` ADD COLUMN lineas TEXT;")
                getAvisoDao().executeRaw("ALTER TABLE `avisos` ADD COLUMN paradas TEXT;")
                getAvisoDao().executeRaw("ALTER TABLE `avisos` ADD COLUMN texto TEXT;")
                getAvisoDao().executeRaw("ALTER TABLE `avisos` ADD COLUMN titulo TEXT;")
                getAvisoDao().executeRaw("ALTER TABLE `avisos` ADD COLUMN url TEXT;")
                // A deleteBuilder with no where clause deletes every aviso row, so notices stored
                // under the old schema are dropped.
                getAvisoDao().deleteBuilder().delete()

                // This step has no inner try, so if the table already exists, the SQLException
                // ends the whole upgrade and is rethrown.
                TableUtils.createTable(cs, ParadaLineaSolicitada::class.java)
            }

            if (oldVersion < 10) {
                AppLog.infoDetails(tag, "onUpgrade", "from versions under v10")
                // Adds the two date columns to `paradasLinea`. The ParadaLineaFranja table is then
                // created in the same step.
                getParadaLineaDao().executeRaw("ALTER TABLE `paradasLinea` ADD COLUMN fechaInicioDemanda DATE;")
                getParadaLineaDao().executeRaw("ALTER TABLE `paradasLinea` ADD COLUMN fechaFinDemanda DATE;")
                TableUtils.createTable(cs, ParadaLineaFranja::class.java)
            }

            if (oldVersion < 11) {
                AppLog.infoDetails(tag, "onUpgrade", "from versions under v11")
                // The ParadaLinea DAO is used only to run SQL against the `lineas` table.
                getParadaLineaDao().executeRaw("ALTER TABLE `lineas` ADD COLUMN tagsAccesibilidad TEXT;")
            }

            if (oldVersion < 12) {
                AppLog.infoDetails(tag, "onUpgrade", "from versions under v12")

                // From v12 on, each step swallows every Exception. A failure, such as a table that
                // already exists, therefore skips only the rest of that step, and later steps
                // still run.
                try {
                    TableUtils.createTable(cs, Trayecto::class.java)
                } catch (_: Exception) {
                }
            }

            if (oldVersion < 13) {
                AppLog.infoDetails(tag, "onUpgrade", "from versions under v13")

                try {
                    // Adds the info column to the table named `Trayecto`.
                    getTrayectoDao().executeRaw("ALTER TABLE `Trayecto` ADD COLUMN info TEXT;")
                } catch (_: Exception) {
                }
            }

            if (oldVersion < 14) {
                AppLog.infoDetails(tag, "onUpgrade", "from versions under v14")

                try {
                    // Passing true for ignoreErrors lets the drop go on even if the table is
                    // absent. Dropping and recreating discards all stored Trayecto rows. For a
                    // database below v12, the v12 create and the v13 column are therefore replaced
                    // by the entity's current schema.
                    TableUtils.dropTable<Trayecto, Long>(cs, Trayecto::class.java, true)
                    TableUtils.createTable(cs, Trayecto::class.java)
                } catch (_: Exception) {
                }
            }

            if (oldVersion < 15) {
                AppLog.infoDetails(tag, "onUpgrade", "from versions under v15")

                try {
                    // All three tables share one try block, so if Cofradia fails to create, Trono
                    // and TronosVistosNotificados are not created either.
                    TableUtils.createTable(cs, Cofradia::class.java)
                    TableUtils.createTable(
                        cs,
                        Trono::class.java
                    )
                    TableUtils.createTable(
                        cs,
                        TronosVistosNotificados::class.java
                    )
                } catch (_: Exception) {
                }
            }

            if (oldVersion < 16) {
                AppLog.infoDetails(tag, "onUpgrade", "from versions under v16")

                try {
                    // Creates the TicketEntity table. The v17 step below then drops `zalvoTo` and
                    // creates TicketEntity again.
                    TableUtils.createTable(cs, TicketEntity::class.java)
                } catch (_: Exception) {
                }
            }

            if (oldVersion < 17) {
                AppLog.infoDetails(tag, "onUpgrade", "from versions under v17")

                try {
                    // With no IF EXISTS, a missing `zalvoTo` table makes the DROP throw, which
                    // also skips the createTable below.
                    getTicketEntityDao().executeRaw("DROP TABLE `zalvoTo`;")
                    // Recreating the table leaves it empty, so tickets stored before v17 are not
                    // kept.
                    TableUtils.createTable(cs, TicketEntity::class.java)
                } catch (_: Exception) {
                }
            }

        } catch (e: SQLException) {
            // Only SQLExceptions from the unguarded steps (v7 to v11) reach this point. They are
            // logged and rethrown, so the database fails to open.
            AppLog.logErrorWithException(tag, "onUpgrade No se puede actualizar la base de datos", e)
            throw RuntimeException(e)
        }
    }

    /**
     * Returns the cached Cofradia DAO, which is null until getCofradiaDao has run.
     */
    fun peekCofradiaDao(): PojoDao<Cofradia, Long>? {
        return cofradiaDao
    }

    companion object
}
