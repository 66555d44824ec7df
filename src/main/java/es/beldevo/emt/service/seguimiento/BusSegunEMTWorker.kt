/*
 * Runs one step of a self-repeating bus-tracking loop: it reads the line and bus codes from its
 * input, cancels BusLocationTracker.timerType, builds a tracker and sends the bus location once.
 * It then drops queued work under its own class-name tag and enqueues a fresh copy with the same
 * input and a 5-second delay, so tracking repeats about every five seconds until that tag is
 * cancelled.
 */
package es.beldevo.emt.service.seguimiento

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import bus.BusLocationTracker
import es.beldevo.emt.EmtApp
import java.util.concurrent.TimeUnit

class BusSegunEMTWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        val app = this.applicationContext as EmtApp
        // Missing codes read as 0, and that 0 is passed on to the tracker and the next request.
        val lineCode = inputData.getLong("COD_LINEA", 0L)
        val busCode = inputData.getLong("COD_AUTOBUS", 0L)
        BusLocationTracker.timerType.cancel()
        val tracker = BusLocationTracker(lineCode, busCode, app)

        val workManager = WorkManager.getInstance()
        tracker.sendBusLocation()
        WorkManager.getInstance().cancelAllWorkByTag(BusSegunEMTWorker::class.java.name)
        val data = Data.Builder()
            .putLong("COD_LINEA", lineCode)
            .putLong("COD_AUTOBUS", busCode)
            .build()
        val constraints = Constraints.NONE
        val tagCoords = BusSegunEMTWorker::class.java.name
        workManager.enqueue(
            OneTimeWorkRequest.Builder(BusSegunEMTWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .setInitialDelay(5000L, TimeUnit.MILLISECONDS)
                .addTag(tagCoords)
                .build()
        )
        return Result.success()
    }

    companion object {
    }
}
