/*
 * Shows one stored notice. onCreate loads it through the data service using the idAviso extra,
 * fills the title, date and text views, sets up the more-information button and sends a detail
 * analytics event. entryLogged and viewLogged start from the notice's stored read and accepted
 * flags. onResume uses them so that marcarAvisoLeido and aceptarAviso are only called until each
 * one succeeds once. If no notice is found, the views are left as laid out and onResume does
 * nothing.
 */
package es.beldevo.emt.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.core.AnalyticsTracker
import app.core.AppLog
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Aviso
import java.text.SimpleDateFormat

/**
 * Esta activity muestra el detalle de un aviso
 * guardado en la base de datos.
 */
class InformacionAvisoActivity : BaseActivity() {

    /**
     * Stays null when the extras are missing, the id is -1, the lookup throws or the service
     * returns nothing, and every later step checks it before use.
     */
    private var aviso: Aviso? = null
    private var app: EmtApp? = null
    /**
     * True once the notice is known to be read, either from its stored flag or after
     * marcarAvisoLeido returns without throwing in onResume.
     */
    private var entryLogged = false
    /**
     * Plays the same role for the accepted state and aceptarAviso.
     */
    private var viewLogged = false
    /**
     * The simple class name cut to at most 23 characters; the 24-character
     * InformacionAvisoActivity loses its last letter.
     */
    private val logTag: String = javaClass.simpleName.substring(0, minOf(javaClass.simpleName.length, 23))

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as EmtApp
        setContentView(R.layout.informacion_aviso_activity)
        setToolbarTitle(getString(R.string.titulo_detalle_aviso))

        val extras = intent.extras
        if (extras != null) {
            // Cargamos el aviso desde la base de datos junto con sus flags
            // (leído, aceptado) para marcarlo en onResume.
            val id = extras.getLong("idAviso", -1)
            // -1 is the default returned when no idAviso extra exists, so it means there is
            // nothing to load.
            if (id != -1L) {
                try {
                    aviso = app!!.getOrInitDataService()?.findAvisoById(id)
                    aviso?.let {
                        entryLogged = it.isLeido
                        viewLogged = it.isAceptadoFlag
                    }
                } catch (e: Exception) {
                    // A failed lookup leaves aviso null, so no view is filled and onResume skips
                    // both updates.
                    e.printStackTrace()
                }
            }
        }

        if (aviso != null) {
            val tvTituloAviso = findViewById<TextView>(R.id.tvTituloAviso)
            val tvFechaAviso = findViewById<TextView>(R.id.tvFechaAviso)
            val tvTextoAviso = findViewById<TextView>(R.id.tvTextoAviso)
            val bMasInfo = findViewById<Button>(R.id.masInformacion)

            val simpleDateFormat = SimpleDateFormat(getString(R.string.FECHA_FORMAT_XL), app!!.locale)

            val avisoTmp: Aviso? = aviso
            // Titles made only of spaces or control characters count as blank and clear the view.
            if (avisoTmp?.titulo != null && aviso!!.titulo!!.trim { it <= ' ' }.isNotEmpty()) {
                tvTituloAviso.text = aviso!!.titulo
            } else {
                tvTituloAviso.text = ""
            }

            // Introducir fecha del aviso en un TextView
            // O borrar contenido cargado anteriormente
            if (avisoTmp?.fecha != null) {
                tvFechaAviso.text = simpleDateFormat.format(avisoTmp.fecha)
            } else {
                tvFechaAviso.text = ""
            }

            // Introducir el texto del aviso en un TextView
            // O borrar contenido cargado anteriormente
            if (avisoTmp?.texto != null && aviso!!.texto!!.trim { it <= ' ' }.isNotEmpty()) {
                tvTextoAviso.text = aviso!!.texto
            } else {
                tvTextoAviso.text = ""
            }

            // The button stays only for a non-blank url, and the listener reads aviso.url again at
            // click time.
            if (avisoTmp?.url != null && "" != aviso!!.url!!.trim { it <= ' ' }) {
                bMasInfo.setOnClickListener {
                    val intent = Intent(app, InformacionWebAvisoActivity::class.java)
                    intent.putExtra(InformacionWebAvisoActivity.getAvisoUrl(), aviso!!.url)
                    startActivity(intent)
                }
            } else {
                bMasInfo.visibility = View.GONE
            }
        }

        // Aviso abierto: registrar analítica
        aviso?.let {
            val emtApp = application as EmtApp
            // No event is sent when the notice has no identifier.
            it.identifier?.let { remoteId ->
                AnalyticsTracker.getInstance().trackDetail(
                    this, AnalyticsTracker.DetailEvent.AVISO, remoteId.toLong().toString()
                )
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        aviso?.let { a ->
            if (!entryLogged) {
                // If the call throws, the flag stays false and the update is tried again on the
                // next onResume.
                try {
                    app!!.getOrInitDataService()?.marcarAvisoLeido(a.identifier)
                    entryLogged = true
                } catch (e: Exception) {
                    AppLog.logException(logTag, e)
                }
            }
            if (!viewLogged) {
                try {
                    app!!.getOrInitDataService()?.aceptarAviso(a.identifier)
                    viewLogged = true
                } catch (e: Exception) {
                    AppLog.logException(logTag, e)
                }
            }
        }
    }

    companion object
}
