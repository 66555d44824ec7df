/*
 * Keeps a bus-tracking job running by rescheduling itself about every ten seconds. Each run reads
 * the line code, the bus and the stop list from its input data, with the bus and stops stored as
 * Gson JSON. It stops the timer held on BusSegunPlanificadorHandler's companion, then builds a new
 * handler from that data. Finally it enqueues a one-time copy of itself, with the same data and
 * tag, to run again.
 */
package es.beldevo.emt.service.seguimiento

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.beldevo.emt.model.Autobus
import es.beldevo.emt.model.ParadaLinea
import java.util.concurrent.TimeUnit

class BusSegunPlanificadorWorker(contex: Context, workerParameters: WorkerParameters) : Worker(contex, workerParameters) {

    override fun doWork(): Result {
        // A missing COD_LINEA reads as 0.
        val codLinea = inputData.getLong("COD_LINEA", 0)
        val autobus: Autobus = Gson().fromJson(
            inputData.getString("AUTOBUS"),
            Autobus::class.java)
        val paradasLineaList: List<ParadaLinea> = Gson().fromJson(
            inputData.getString("PARADAS_LINEA_LIST"),
            object : TypeToken<List<ParadaLinea>>() {}.type)
        val startTime = System.currentTimeMillis()
        // The timer lives on the handler's companion, so it is stopped before a new handler is
        // built from this run's data.
        BusSegunPlanificadorHandler.timer.cancel()
        BusSegunPlanificadorHandler(
            lineCode = codLinea,
            bus = autobus,
            stops = paradasLineaList
        )

        // Reprogramar siguiente ejecución del trabajo
        val workManager = WorkManager.getInstance()
        val duration = System.currentTimeMillis() - startTime
        // The time this run took is subtracted from the ten-second delay, but only when it stays
        // within ten seconds. For example, 2500 ms gives a 7500 ms delay, while 12000 ms counts as
        // 0 and gives the full 10000 ms.
        val durationDiff = when {
            duration <= 10000L -> duration
            else -> 0L
        }

        // The bus and stops are turned back into JSON because Data holds only simple values.
        val AUTOBUS_JSON: String = Gson().toJson(autobus)
        val PARADALINEALIST_JSON: String = Gson().toJson(paradasLineaList)

        // Any request still queued under the class-name tag is dropped before the next one is
        // added, so repeated runs don't stack copies.
        WorkManager.getInstance().cancelAllWorkByTag(BusSegunPlanificadorWorker::class.java.name)

        val dataBuilder = Data.Builder().putLong("COD_LINEA",
            codLinea).putString("AUTOBUS",
            AUTOBUS_JSON).putString("PARADAS_LINEA_LIST", PARADALINEALIST_JSON).build()

        val busSegunPlanificadorRequest = OneTimeWorkRequest.Builder(BusSegunPlanificadorWorker::class.java)
            .setConstraints(Constraints.NONE)
            .setInputData(dataBuilder)
            .setInitialDelay(
                10000L - durationDiff,
                TimeUnit.MILLISECONDS
            )
            .addTag(BusSegunPlanificadorWorker::class.java.name)
            .build()

        workManager.enqueue(busSegunPlanificadorRequest)

        return Result.success()
    }

    companion object
}
