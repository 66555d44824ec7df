/*
 * Shows the recharge history of one transport card. onCreate builds the list with an empty adapter
 * and reads the card number from the intent. onStart then loads the history off the main thread
 * with a blocking client call and hands the result to the adapter.
 */
package es.beldevo.emt.activities

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import app.adapter.RechargeHistoryAdapter
import app.net.EmtCoreClient

import es.beldevo.emt.R
import es.beldevo.emt.model.RecargaTarjetaEMT

import java.util.ArrayList

class HistoricoRecargasActivity : BaseActivity() {
    private var adapter: RechargeHistoryAdapter? = null
    private var progressBar: ProgressBar? = null
    private var cardNumber: String? = null
    private val TAG = HistoricoRecargasActivity::class.java.simpleName

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.historico_recargas_activity)
        setTitleResource(R.string.ultimas_recargas)

        // The adapter starts with an empty list so the RecyclerView has something to bind before
        // any data arrives.
        adapter = RechargeHistoryAdapter(this, ArrayList())
        var recyclerView: RecyclerView? = this.findViewById(R.id.recycleview) as RecyclerView
        recyclerView!!.setAdapter(adapter)
        progressBar = this.findViewById(R.id.pb) as ProgressBar?
        cardNumber = intent.getStringExtra("num_tarjeta")
    }

    override fun onStart() {
        super.onStart()
        // With no card number in the intent, nothing is fetched and the progress bar keeps
        // whatever state the layout gave it.
        if (cardNumber != null) {
            // This runs on every onStart, so coming back to the screen fetches the history again.
            object : AsyncTask<Void, Void, List<RecargaTarjetaEMT>>() {
                override fun onPreExecute() {
                    progressBar?.visibility = View.VISIBLE
                }

                /**
                 * Any exception from building the client or from the synchronous call is logged
                 * and turned into a null result.
                 */
                override fun doInBackground(vararg params: Void?): List<RecargaTarjetaEMT>? {
                    try {
                        var client: EmtCoreClient = EmtCoreClient(this@HistoricoRecargasActivity)
                        return client.getHistoricoRecargaSync(cardNumber)
                    } catch (e: Exception) {
                        Log.e(TAG, "Could not load recharge history", e)
                        return null
                    }

                }

                override fun onPostExecute(items: List<RecargaTarjetaEMT>?) {
                    // The task can finish after the activity is gone, so its views are only
                    // touched while the activity is still alive.
                    if (!this@HistoricoRecargasActivity.isFinishing() && !this@HistoricoRecargasActivity.isDestroyed()) {
                        adapter?.setShowNoDataText(items != null)
                        adapter?.replaceItems(items)
                        progressBar?.setVisibility(View.GONE)
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}
