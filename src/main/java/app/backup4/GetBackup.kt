/*
 * Restores the app's saved data from a backup fetched through BackupRepository. fetchBackup gets
 * the JSON, parseBackup turns it into BackupData with Gson, and restoreBackup runs RestoreTask
 * inside one ORMLite transaction on the EmtDatabaseHelper connection. RestoreTask replaces the
 * favorites, journeys and cards tables in that order, then sets flags on notices, and uses the
 * app's TransitRepository to resolve lines and stops. A section whose list is null in the backup
 * leaves its table as it was, while an empty list clears it.
 */
package app.backup4

import android.app.Application
import app.backup.BackupRepository
import app.backup2.BackupData
import app.backup2.Card
import app.backup2.Favorite
import app.backup2.Journey
import app.backup2.Notice
import app.core.AppLog
import app.dao.PojoDao
import app.database.EmtDatabaseHelper
import app.database.TransitRepository
import com.google.gson.Gson
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.misc.TransactionManager
import es.beldevo.emt.EmtApp
import es.beldevo.emt.model.Favorita
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.model.TarjetaEMT
import es.beldevo.emt.model.Trayecto
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Callable

/*
  01. fetchBackup
      02. backupRepository.getBackup()
      03. parseBackup
      04. restoreBackup
 */

class GetBackup(private val application: Application) {

    /**
     * Gives null when getBackup returns null or Gson yields no object, and nothing is touched
     * then; otherwise it gives the true or false from restoreBackup. Malformed JSON makes Gson
     * throw, and this method does not catch that exception.
     */
    suspend fun fetchBackup(): Boolean? {

        AppLog.verboseDetails(SendBackup.TAG, "invoke", "begin")

        // Stays null unless a backup was parsed, which separates "nothing to restore" from a
        // failed restore.
        var success: Boolean? = null

        // 02. backupRepository.getBackup()
        AppLog.debugDetails(SendBackup.TAG, "invoke", "before backupRepository.getBackup()")
        val backupRepository = BackupRepository(application)
        val backupJson = backupRepository.getBackup()

        // 03. parseBackup
        val backup =
            if (backupJson != null) {
                AppLog.debugDetails(SendBackup.TAG, "invoke", "before fromJSON()")
                parseBackup(backupJson)
            } else {
                null
            }

        // 04. restoreBackup
        if (backup != null) {
            AppLog.debugDetails(SendBackup.TAG, "invoke", "before restoreBackupData()")
            success = restoreBackup(backup)
        }

        AppLog.verboseDetails(SendBackup.TAG, "invoke", "end")

        return success
    }

    // 03. parseBackup
    private fun parseBackup(backupString: String): BackupData? {

        val gson = Gson()
        return gson.fromJson(backupString, BackupData::class.java)
    }

    // 04. restoreBackup
    private fun restoreBackup(backupData: BackupData): Boolean {

        // RestoreTask takes its DAOs from the helper that OpenHelperManager returns, and the
        // transaction binds to this helper's connection source.
        val ouh = OpenHelperManager.getHelper(application, EmtDatabaseHelper::class.java)
        if (ouh != null) {
            val connectionSource = ouh.connectionSource
            if (connectionSource != null) {
                // Every table restore runs inside this single database transaction, which a
                // failed step rolls back.
                return try {
                    TransactionManager.callInTransaction(
                        connectionSource,
                        RestoreTask(application, backupData)
                    )
                } catch (e: SQLException) {
                    false
                }
            }
        }
        // Reached when the helper or its connection source is null, and no table is cleared in
        // that case.
        return false
    }

    // 04. restoreBackup
    private inner class RestoreTask(
        private val application: Application,
        private val backupData: BackupData
    ) : Callable<Boolean> {

        // 04. restoreBackup
        @Throws(Exception::class)
        override fun call(): Boolean {
            // Returns false without touching any table when the application is not EmtApp or the
            // data service or helper is missing. Otherwise it restores each section only if both
            // its DAO and its backup list are non-null, in the order favorites, journeys, cards,
            // notices, and then returns true.
            try {
                val emtApp = application as? EmtApp
                val dataService = emtApp?.getOrInitDataService()
                if (dataService != null) {
                    val emtDatabaseHelper = OpenHelperManager.getHelper(
                        application,
                        EmtDatabaseHelper::class.java
                    )
                    if (emtDatabaseHelper != null) {

                        // A null favorites list keeps the current rows. An empty list still
                        // reaches restoreFavorites and clears the table.
                        val favoriteDao = emtDatabaseHelper.getFavoritaDao()
                        if (favoriteDao != null) {
                            val favorites = backupData.favoritas
                            if (favorites != null) {
                                restoreFavorites(dataService, favoriteDao, favorites)
                            }
                        }

                        val journeyDao = emtDatabaseHelper.getTrayectoDao()
                        if (journeyDao != null) {
                            val journeys = backupData.trayectos
                            if (journeys != null) {
                                restoreJourneys(dataService, journeyDao, journeys)
                            }
                        }

                        val cardDao = emtDatabaseHelper.getTarjetaEmtDao()
                        if (cardDao != null) {
                            val cards = backupData.tarjetas
                            if (cards != null) {
                                restoreCards(cardDao, cards)
                            }
                        }

                        // Notices have no DAO step and no clearing. Only the flags that the backup
                        // sets are applied, through the data service.
                        val notices = backupData.avisos
                        if (notices != null) {
                            restoreNotices(dataService, notices)
                        }

                        return true
                    }
                }
            } catch (e: Exception) {
                // Rethrown, so that the transaction rolls back the tables cleared before.
                throw e
            }

            return false
        }

        // 04. restoreBackup
        private fun restoreFavorites(
            dataService: TransitRepository,
            favoriteDao: Dao<Favorita, String>,
            favorites: List<Favorite>
        ) {

            // Every favorite row is deleted before re-adding. Afterwards the table holds only the
            // backup entries that the data service could resolve.
            favoriteDao.deleteBuilder().delete()

            for (f in favorites) {

                val busStopCode = f.busStopCode
                val lineCode = f.lineCode

                // With a line code, the favorite is a stop on that line. Without one, it is the
                // stop alone and is restored with its saved name. SendBackup produces these from
                // ids such as "1234/27" and "1234".
                if (lineCode != null) {
                    val linea = dataService.findLineaByCod(lineCode)
                    if (linea != null) {
                        val paradasLineaIterator: Iterator<ParadaLinea> =
                            linea.paradasBothDirections.iterator()
                        var paradasLineaElem: ParadaLinea? = null
                        var found = false
                        // Linear scan over the stops of both directions. It stops at the first
                        // stop whose code equals busStopCode and leaves that ParadaLinea in
                        // paradasLineaElem. When the line or the stop is not found, the favorite
                        // is dropped without an error.
                        while (!found && paradasLineaIterator.hasNext()) {
                            paradasLineaElem = paradasLineaIterator.next()
                            if (busStopCode == paradasLineaElem.parada?.codParada) {
                                found = true
                            }
                        }
                        if (found && paradasLineaElem != null) {
                            dataService.addFavorita(paradasLineaElem.parada?.codParada, linea.codLinea)
                        }
                    }
                } else {
                    val parada = dataService.findParada(busStopCode)
                    if (parada != null) {
                        dataService.addFavoritaWithNombre(parada.codParada, f.name)
                    }
                }

            }
        }

        // 04. restoreBackup
        private fun restoreJourneys(
            dataService: TransitRepository,
            journeyDao: PojoDao<Trayecto, Long>,
            journeys: List<Journey>
        ) {

            // The journeys table is emptied first. Each backup journey then needs its line found
            // by findLineaByCod, or it is skipped.
            journeyDao.deleteBuilder().delete()

            for (d in journeys) {

                val busLine = d.busLine
                val originBusStopCode = d.originBusStopCode
                val destinationBusStopCode = d.destinationBusStopCode

                val linea = dataService.findLineaByCod(busLine)
                if (linea != null) {

                    // First match wins. The scan stops at the first stop, in either direction,
                    // whose code equals originBusStopCode, so a stop served both ways resolves to
                    // whichever comes first in paradasBothDirections. The destination scan below
                    // works the same way with its own iterator.
                    val originParadaLiniaIterator: Iterator<ParadaLinea> =
                        linea.paradasBothDirections.iterator()
                    var originParadaLinea: ParadaLinea? = null
                    var originParada: Parada?
                    while (originParadaLiniaIterator.hasNext()) {
                        val candidate = originParadaLiniaIterator.next()
                        originParada = candidate.parada
                        if (originBusStopCode == originParada?.codParada) {
                            originParadaLinea = candidate
                            break
                        }
                    }

                    val destinationParadaLiniaIterator: Iterator<ParadaLinea> =
                        linea.paradasBothDirections.iterator()
                    var destinationParadaLinea: ParadaLinea? = null
                    var destinationParada: Parada?
                    while (destinationParadaLiniaIterator.hasNext()) {
                        val candidate = destinationParadaLiniaIterator.next()
                        destinationParada = candidate.parada
                        if (destinationBusStopCode == destinationParada?.codParada) {
                            destinationParadaLinea = candidate
                            break
                        }
                    }

                    val trayecto = Trayecto()
                    val lastUsedDateStr = d.lastUsedDate
                    var lastUsedDate: Date? = null
                    if (lastUsedDateStr != null) {
                        // Text that doesn't match the pattern throws ParseException, which rolls
                        // back the whole restore, and it returns false.
                        lastUsedDate = DATE_FORMAT.parse(lastUsedDateStr)
                    }
                    // A journey with no date in the backup falls back to the current time.
                    if (lastUsedDate == null) {
                        lastUsedDate = Date()
                    }
                    trayecto.fecha = lastUsedDate
                    trayecto.sentido = d.direction
                    trayecto.alias = d.alias
                    trayecto.info = "$busLine|$originBusStopCode|$destinationBusStopCode"
                    trayecto.linea = linea
                    trayecto.destino = destinationParadaLinea?.parada
                    trayecto.origen = originParadaLinea?.parada

                    // The journey is saved when at least one end resolved to a stop on the line:
                    // both ends, origin only, or destination only. A journey with neither end
                    // found is not saved.
                    if (originBusStopCode != null && originParadaLinea != null && destinationBusStopCode != null && destinationParadaLinea != null) {
                        dataService.saveTrayecto(trayecto)
                    } else if (originBusStopCode != null && originParadaLinea != null) {
                        dataService.saveTrayecto(trayecto)
                    } else if (destinationBusStopCode != null && destinationParadaLinea != null) {
                        dataService.saveTrayecto(trayecto)
                    }
                    // saveTrayecto stamps the current time, so the backup's date is written back
                    // (no row changes when the journey was not saved).
                    trayecto.fecha = lastUsedDate
                    dataService.updateTrayecto(trayecto)
                }
            }
        }

        // 04. restoreBackup
        private fun restoreCards(
            cardDao: PojoDao<TarjetaEMT, Long>,
            cards: List<Card>
        ) {

            // The cards table is cleared, then each backup card is inserted. createIfAbsent skips
            // an object whose id already exists in the table.
            cardDao.deleteBuilder().delete()

            for (c in cards) {
                val tarjetaEMT = TarjetaEMT(c.cardNumber)
                tarjetaEMT.nombre = c.name
                tarjetaEMT.tipo = c.type
                cardDao.createIfAbsent(tarjetaEMT)
            }
        }

        // 04. restoreBackup
        private fun restoreNotices(dataService: TransitRepository, notices: List<Notice>) {

            // Only true flags are applied. A notice whose accepted or read value is false or null
            // keeps the state it already has, and unlike the other sections nothing is cleared
            // first.
            for (astatus in notices) {

                val accepted = astatus.accepted
                if (accepted != null && accepted) {
                    // Marca el aviso como aceptado
                    dataService.aceptarAviso(astatus.id)
                }

                val read = astatus.read
                if (read != null && read) {
                    dataService.marcarAvisoLeido(astatus.id)
                }
            }
        }

    }

    companion object {

        private val TAG = GetBackup::class.java.simpleName
        /**
         * Same pattern SendBackup uses to write lastUsedDate, so text it formats parses back here.
         * Both use the default time zone of the device.
         */
        val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }

}
