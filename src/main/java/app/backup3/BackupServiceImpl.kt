/*
 * Implements the backup contract by creating a BackupApi proxy from the inherited retrofit
 * instance on each call and running the call through executeCall.
 */
package app.backup3

import android.content.Context
import app.network.BaseService

class BackupServiceImpl(context: Context) : BaseService(context), BackupService {

    override fun fetchBackup(): String = retrofit.create(BackupApi::class.java).fetchBackup().executeCall()

    override fun uploadBackup(backup: String): Void? = retrofit.create(BackupApi::class.java).uploadBackup(backup).executeCall()

}
