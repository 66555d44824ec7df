package app.backup3

import android.content.Context
import service.ServiceBase

class BackupServiceImpl(context: Context) : ServiceBase(context), BackupService {

    /**
     * Each call creates a new BackupApi proxy before executing the request.
     */
    override fun fetchBackup(): String = execute(retrofit().create(BackupApi::class.java).fetchBackup())

    override fun uploadBackup(backup: String): Void? = execute(retrofit().create(BackupApi::class.java).uploadBackup(backup))

}
