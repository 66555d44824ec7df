/*
 * Shows every stored line and opens a follow-up screen for the tapped one. If the launching intent
 * has a linea extra, it opens the nearby-buses list flagged with linea; otherwise it opens the
 * line's stop list. The chosen Linea is passed as lineaActiva.
 */
package es.beldevo.emt.activities

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import app.adapter.LineListAdapter
import app.database.TransitRepository
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Linea
import java.sql.SQLException

class SeleccionLineaTrayectoActvity : BottonSheetBaseActivity() {

    private var dataService: TransitRepository? = null
    private var lines: List<Linea>? = null
    private val tag = SeleccionLineaTrayectoActvity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataService = app!!.getOrInitDataService()
        setContentView(R.layout.seleccion_linea_activity)
        setTitleResource(R.string.seleccion_linea_action_bar)
        // If the repository is null, the list is never set up; a SQLException from the query is
        // printed and shown in a long toast.
        if (dataService != null) try {
            lines = dataService!!.findAllLineas()
            val adapter = LineListAdapter(this, lines!!, false)
            val listView =
                findViewById<ListView>(android.R.id.list)
            listView.adapter = adapter
            listView.emptyView = findViewById(android.R.id.empty)
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                if (intent.hasExtra("linea")) {
                    val intent = Intent(
                        this@SeleccionLineaTrayectoActvity.app,
                        ListaAutobusesCercanosActivity::class.java
                    )
                    intent.putExtra("lineaActiva", lines!![position])
                    intent.putExtra("linea", true)
                    startActivity(intent)
                } else {
                    val intent = Intent(
                        this@SeleccionLineaTrayectoActvity.app,
                        ListaParadasLineaTrayectoActivity::class.java
                    )
                    intent.putExtra("lineaActiva", lines!![position])
                    startActivity(intent)
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Left empty: all content is loaded in onCreate.
     */
    override fun loadContent() {}
}
