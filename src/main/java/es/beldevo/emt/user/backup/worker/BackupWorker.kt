/*
 * WorkManager worker that does no work of its own and reports success at once, so the job is
 * neither retried nor marked failed.
 */
package es.beldevo.emt.user.backup.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class BackupWorker(appContext: Context, workerParams: WorkerParameters, context: Context) :
    Worker(appContext, workerParams) {

    companion object {
        private val TAG = BackupWorker::class.java.simpleName
    }

    override fun doWork(): Result {
        return Result.success()
    }
}
