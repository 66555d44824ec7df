package app.net

import app.core.AppLog
import app.database.EmtDatabaseHelper
import app.database.TransitRepository
import es.beldevo.emt.model.Aviso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps the stored notices in step with the ones the server serves (getAvisosAsync): new notices
 * are added, stored ones keep their read and accepted flags (createAll skips existing ids), and
 * the ones the server no longer serves are deleted.
 */
class AvisosCallback(private val helper: EmtDatabaseHelper) : Callback<List<Aviso>> {
    private val tag: String = AvisosCallback::class.java.simpleName

    override fun onResponse(call: Call<List<Aviso>>, response: Response<List<Aviso>>) {
        val avisos = response.body()
        if (!response.isSuccessful || avisos == null) return
        try {
            helper.getAvisoDao().createAll(avisos)
            if (avisos.isEmpty()) {
                helper.getAvisoDao().deleteBuilder().delete()
            } else {
                TransitRepository(helper).deleteAvisos(avisos.toMutableList())
            }
        } catch (e: Exception) {
            AppLog.logException(tag, e)
        }
    }

    override fun onFailure(call: Call<List<Aviso>>, t: Throwable) {
        AppLog.logError(tag, "onFailure", "Error: ${t.message}")
    }
}
