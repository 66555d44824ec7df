/*
 * Collects favorites, journeys, cards and notices from the app's TransitRepository into a
 * BackupData, serializes it with Gson and passes the JSON to BackupRepository.sendBackup. Each
 * section is read by its own method, which catches and logs its own exceptions and returns null
 * for that section. A failing section therefore drops only that part, and GetBackup later leaves
 * the matching table untouched. The formats written here, such as the stop/line favorite ids and
 * the journey info text, are the ones GetBackup resolves on restore.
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
import app.database.TransitRepository
import app.ui.hasNoNulls
import com.google.gson.Gson
import es.beldevo.emt.EmtApp
import java.text.SimpleDateFormat
import java.util.Date

class SendBackup(private val application: Application) {

    companion object {

        val TAG = SendBackup::class.java.simpleName
        /**
         * Must match GetBackup.DATE_FORMAT, or lastUsedDate will not parse on restore.
         */
        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }

    suspend fun sendBackup() {

        AppLog.verboseDetails(TAG, "invoke", "begin")

        AppLog.debugDetails(TAG, "invoke", "before getBackupData()")
        val backupData = getBackupData(application)

        AppLog.debugDetails(TAG, "invoke", "before toJSON()")
        val backupAsJson = toJSON(backupData)
        AppLog.debugDetails(TAG, "invoke", "json $backupAsJson")

        AppLog.debugDetails(TAG, "invoke", "before backupRepository.sendBackup()")
        val backupRepository = BackupRepository(application)
        backupRepository.sendBackup(backupAsJson)

        AppLog.verboseDetails(TAG, "invoke", "end")
    }

    private fun toJSON(backupData: BackupData): String {

        val gson = Gson()
        return gson.toJson(backupData)
    }

    private fun getBackupData(application: Application): BackupData {

        // The cast throws ClassCastException if the application is not EmtApp. The repository it
        // returns is read by all four section readers.
        val dataService = (application as EmtApp).getOrInitDataService()

        val favorites = getFavorites(dataService)
        val journeys = getJourneys(dataService)
        val cards = getCards(dataService)
        val notices = getNotices(dataService)

        return BackupData(favorites, journeys, cards, notices)
    }

    private fun getFavorites(dataService: TransitRepository?): List<Favorite>? {

        // Stays null when the service or its result is null or any entry fails. That differs from
        // an empty list, which clears the table on restore.
        var favoritosApp: List<Favorite>? = null
        if (dataService != null) {
            try {
                val favoritas = dataService.findFavoritas()
                if (favoritas != null) {
                    val favoriteList = ArrayList<Favorite>()
                    for (favorita in favoritas) {
                        val lineCodeTokens = favorita.id.split("/")
                        val f = Favorite(
                            name = favorita.nombre,
                            busStopCode = lineCodeTokens[0].toLong(),
                            lineCode = if (lineCodeTokens.getOrNull(1).isNullOrBlank()) {
                                null
                            } else {
                                lineCodeTokens[1].toLong()
                            }
                        )

                        favoriteList.add(f)
                    }
                    favoritosApp = favoriteList
                }
            } catch (e: Exception) {
                AppLog.logErrorWithException(TAG, "getFavorites()", e)
            }
        }

        return favoritosApp
    }

    private fun getJourneys(dataService: TransitRepository?): List<Journey>? {

        var journeys: MutableList<Journey>? = null
        if (dataService != null) {
            try {
                val sentido = dataService.findAllTrayectos()
                if (sentido != null) {
                    val journeyList = ArrayList<Journey>()
                    for (sentidoElem in sentido) {
                        // Info is "userLine|origin|destination". Missing or non-numeric ends
                        // become null, so "27|1234|" yields a null destination. The line sent is
                        // the line's code, which GetBackup looks up.
                        val infoTokens = sentidoElem.info.split("|")
                        // Both !! throw when a journey has no line or no line code, and the catch
                        // turns that into a null journeys section.
                        val busLine = sentidoElem.linea!!.codLinea!!
                        val originBusStopCodeStr = infoTokens.getOrNull(1)
                        val destinationBusStopCodeStr = infoTokens.getOrNull(2)
                        val alias = sentidoElem.alias
                        // A journey without a date is stamped with the current time, written in
                        // the pattern that GetBackup parses.
                        val l = Journey(
                            busLine = busLine,
                            direction = sentidoElem.sentido,
                            originBusStopCode = originBusStopCodeStr?.toLongOrNull(),
                            destinationBusStopCode = destinationBusStopCodeStr?.toLongOrNull(),
                            alias = alias,
                            lastUsedDate = DATE_FORMAT.format(sentidoElem.fecha ?: Date())
                        )
                        journeyList.add(l)
                    }
                    journeys = journeyList
                }
            } catch (e: Exception) {

                AppLog.logErrorWithException(TAG, "getJourneys()", e)
            }
        }

        return journeys
    }

    private fun getCards(dataService: TransitRepository?): List<Card>? {

        var tarjetasEMT: MutableList<Card>? = null
        if (dataService != null) {
            try {
                val tarjetas = dataService.findAllTarjetas()
                if (tarjetas != null) {
                    val cardList = ArrayList<Card>()
                    for (adl in tarjetas) {
                        val details = listOf(adl.nombre, adl.tarjeta, adl.tipo)
                        // Entries that fail hasNoNulls over name, number and type are left out
                        // instead of failing the whole section.
                        if (details.hasNoNulls()) {
                            val card = Card(adl.nombre!!, adl.tarjeta!!, adl.tipo!!)
                            cardList.add(card)
                        }
                    }
                    tarjetasEMT = cardList
                }
            } catch (e: Exception) {

                AppLog.logErrorWithException(TAG, "getCards()", e)
            }
        }

        return tarjetasEMT
    }

    private fun getNotices(dataService: TransitRepository?): List<Notice>? {

        var avisos: MutableList<Notice>? = null
        if (dataService != null) {
            try {
                val avisosAdl = dataService.findAllAvisos()
                if (avisosAdl != null) {
                    val noticeList = ArrayList<Notice>()
                    for (adl in avisosAdl) {
                        val id = adl.id
                        // Notices without an id are skipped. Read and accepted are copied
                        // unchanged, and GetBackup applies only the true ones.
                        if (id != null) {
                            val avisoApp = Notice(
                                id = id.toLong(),
                                read = adl.isLeido,
                                accepted = adl.isAceptadoFlag
                            )
                            noticeList.add(avisoApp)
                        }
                    }
                    avisos = noticeList
                }
            } catch (e: Exception) {

                AppLog.logErrorWithException(TAG, "getNotices()", e)
            }
        }

        return avisos
    }

}
