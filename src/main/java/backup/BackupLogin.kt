/*
 * Holds one optional backup date and compares, hashes and prints instances by that date alone, so
 * two instances whose dates are equal, or both null, are equal.
 */
package backup

import java.util.Date

class BackupLogin(private var backupDate: Date?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as BackupLogin
        if (backupDate != other.backupDate) return false
        return true
    }

    override fun hashCode(): Int {
        return backupDate?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "Login(backupDate=$backupDate)"
    }

    fun getBackupDate(): Date? {
        return backupDate
    }
}
