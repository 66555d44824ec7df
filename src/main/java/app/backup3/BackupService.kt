/*
 * Abstracts fetching and uploading the backup string, apart from any transport.
 */
package app.backup3

interface BackupService {

    fun fetchBackup(): String?

    fun uploadBackup(backup: String): Void?
}
