/*
 * Lists notices and opens the detail screen for the one tapped. Which notices are listed depends
 * on the launch arguments: all of them, the global ones, one line's or one stop's. onCreate runs
 * the query once and always leaves avisos as a list: it is empty after any failure or when no
 * branch matches, so onResume can use it with !!. onResume builds a new NoticesAdapter each time,
 * so the read or unread styling is queried again after returning from the detail screen. The
 * launch arguments are also saved in instance state and read back when the intent carries no
 * extras.
 */
package es.beldevo.emt.activities

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.core.AppLog
import app.database.TransitRepository
import app.dialogs.ThemeHelper

import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Aviso

import java.sql.SQLException
import java.text.SimpleDateFormat

class AvisosActivity : BaseActivity() {
    /**
     * Set in onCreate and used as the context for the adapter and the detail intent.
     */
    private var app: EmtApp? = null
    private var lineCode: String? = null
    private var stopCode: String? = null
    private var globalNotices: Boolean? = null
    /**
     * Query result shared by the adapter and the click handler, so list positions map straight to
     * this list.
     */
    private var avisos: List<Aviso>? = null
    /**
     * Simple class name used as the log tag when the query in onCreate fails.
     */
    private val tag: String = AvisosActivity::class.java.getSimpleName()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = getApplication() as EmtApp
        setContentView(R.layout.avisos_activity)
        setTitleResource(R.string.avisos)
        val extras: Bundle? = intent.extras
        if (extras != null) {
            lineCode = extras.getString("codLinea")
            stopCode = extras.getString("codParada")
            // getBoolean yields false when the key is missing, so any launch with extras gives
            // this flag a non-null value.
            globalNotices = extras.getBoolean("globalNotices")
        } else if (savedInstanceState != null) {
            lineCode = savedInstanceState.getString("codLinea")
            stopCode = savedInstanceState.getString("codParada")
            // containsKey keeps the flag null when it was never saved. This matches
            // onSaveInstanceState, which writes it only when it is non-null.
            globalNotices = if (savedInstanceState.containsKey("globalNotices")) savedInstanceState.getBoolean("globalNotices") else null
        }
        try {
            // globalNotices is null only when neither extras nor saved state set it, which makes
            // this branch the no-argument launch. Global notices
            // take priority over a line or stop code.
            if (lineCode == null && stopCode == null && globalNotices == null) {
                avisos = app!!.getOrInitDataService()?.findAllAvisos()
            } else if (globalNotices == true) {
                avisos =
                    app!!.getOrInitDataService()?.findAvisosWithoutLineasOrParadas(null)
            } else if (lineCode != null) {
                // A code that is not a number throws here. The catch then logs it and falls back
                // to an empty list.
                avisos = app!!.getOrInitDataService()?.findAvisosByLinea(lineCode!!.toLong(), null)
            } else if (stopCode != null) {
                avisos = app!!.getOrInitDataService()?.findAvisosByParada(stopCode!!.toLong(), null)
            }
        } catch (e: Exception) {
            AppLog.logException(tag, e)
            this.avisos = ArrayList<Aviso>()
        } finally {
            // Covers a null data service, a null query result, and extras with the flag false and
            // no codes, where no branch assigns avisos.
            if (this.avisos == null) {
                this.avisos = ArrayList<Aviso>()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume so rows are styled with the current read state.
        val adapter = NoticesAdapter(app!!, avisos!!)
        val listView = findViewById<ListView>(android.R.id.list)
        listView.setAdapter(adapter)
        // The empty view is shown when the query returned no notices.
        listView.setEmptyView(findViewById<View?>(android.R.id.empty))
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            val avisoSeleccionado = avisos!!.get(position)
            val intent = Intent(app, InformacionAvisoActivity::class.java)
            // Only the notice identifier is passed to the detail screen.
            intent.putExtra("idAviso", avisoSeleccionado.identifier)
            startActivity(intent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("codLinea", this.lineCode)
        outState.putString("codParada", this.stopCode)
        // Written only when set, so a restore can tell an absent flag from false.
        this.globalNotices?.let { outState.putBoolean("globalNotices", it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * An inner class, so it can use the activity's theme and resources. Each row is styled by
     * whether the repository marks that notice as read.
     */
    private inner class NoticesAdapter(app: EmtApp, avisos: List<Aviso>) :
        ArrayAdapter<Aviso?>(app, R.layout.aviso_item, avisos.toList()) {
        private val tag: String = AvisosActivity.NoticesAdapter::class.java.getSimpleName()
        /**
         * The adapter's own reference to the list, used for lookups in getView. The superclass
         * receives a copy made by toList.
         */
        private val avisos: List<Aviso>?
        private val repository: TransitRepository
        /**
         * The date format is built once from a string resource and the app locale, then reused for
         * every row.
         */
        private val datePattern: String = getString(R.string.FECHA_FORMAT_XL)
        private val dateFormat = SimpleDateFormat(datePattern, app.locale)
        private val themeHelper: ThemeHelper

        /**
         * Drawables and colours for read and unread rows. They are resolved once in init, from the
         * theme on API 22 and above or from fixed resources below.
         */
        private var drawableLeidoInvertido: Drawable? = null
        private var drawableNoLeidoInvertido: Drawable? = null
        private var byLeidoInvertido = 0
        private var byNoLeidoInvertido = 0
        private var txtLeidoInvertido = 0
        private var txtNoLeidoInvertido = 0

        init {
            this.avisos = avisos
            // The !! throws if the data service is null, so building the adapter requires an
            // initialised service.
            repository = app.getOrInitDataService()!!
            themeHelper = ThemeHelper.getInstance()
            if (Build.VERSION.SDK_INT >= 22) {
                drawableLeidoInvertido =
                    themeHelper.getThemedDrawable(this@AvisosActivity, themeResId, R.attr.ThemeDrawableNoticeRead)
                drawableNoLeidoInvertido =
                    themeHelper.getThemedDrawable(this@AvisosActivity, themeResId, R.attr.ThemeDrawableNoticeUnread)
                byLeidoInvertido = themeHelper.getThemeColor(
                    this@AvisosActivity,
                    themeResId,
                    R.attr.ThemeColorNoticeBackgroundRead
                )
                byNoLeidoInvertido = themeHelper.getThemeColor(
                    this@AvisosActivity,
                    themeResId,
                    R.attr.ThemeColorNoticeBackgroundUnread
                )
                txtLeidoInvertido =
                    themeHelper.getThemeColor(this@AvisosActivity, themeResId, R.attr.ThemeColorNoticeTextRead)
                txtNoLeidoInvertido =
                    themeHelper.getThemeColor(this@AvisosActivity, themeResId, R.attr.ThemeColorNoticeTextUnread)
            } else {
                drawableLeidoInvertido =
                    ContextCompat.getDrawable(this@AvisosActivity, R.drawable.notice_leido_sh)
                drawableNoLeidoInvertido =
                    ContextCompat.getDrawable(this@AvisosActivity, R.drawable.notice_no_leido_sh)
                byLeidoInvertido =
                    ContextCompat.getColor(this@AvisosActivity, R.color._ColorBlanco)
                byNoLeidoInvertido =
                    ContextCompat.getColor(this@AvisosActivity, R.color._ColorAzulFondo)
                txtLeidoInvertido =
                    ContextCompat.getColor(this@AvisosActivity, R.color._ColorNegro)
                txtNoLeidoInvertido =
                    ContextCompat.getColor(this@AvisosActivity, R.color._ColorBlanco)
            }
        }

        /**
         * Inflates a new row on each call instead of reusing convertView, so every row starts from
         * the layout defaults.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.aviso_item, null)

            val aviso: Aviso? = this.avisos?.get(position)
            if (aviso != null) {
                val llAvisoItem = convertView.findViewById<LinearLayout>(R.id.llAvisoItem)
                val ivCirculo = convertView.findViewById<ImageView>(R.id.ivCirculo)
                val tvTitulo = convertView.findViewById<TextView>(R.id.tvTitulo)
                val tvFechaAviso = convertView.findViewById<TextView>(R.id.tvFechaAviso)
                val tvTextoAviso = convertView.findViewById<TextView>(R.id.tvTextoAviso)

                try {
                    // One repository lookup per row. If it throws SQLException the colours are
                    // skipped and the row keeps the layout defaults, but the texts are still
                    // filled.
                    if (!repository.isAvisoLeido(aviso.identifier)) {
                        llAvisoItem.setBackgroundColor(byNoLeidoInvertido)
                        ivCirculo.setImageDrawable(drawableNoLeidoInvertido)
                        tvTitulo.setTextColor(txtNoLeidoInvertido)
                        tvFechaAviso.setTextColor(txtNoLeidoInvertido)
                        tvTextoAviso.setTextColor(txtNoLeidoInvertido)
                    } else {
                        llAvisoItem.setBackgroundColor(byLeidoInvertido)
                        ivCirculo.setImageDrawable(drawableLeidoInvertido)
                        tvTitulo.setTextColor(txtLeidoInvertido)
                        tvFechaAviso.setTextColor(txtLeidoInvertido)
                        tvTextoAviso.setTextColor(txtLeidoInvertido)
                    }
                } catch (e: SQLException) {
                    AppLog.logException(this.tag, e)
                }

                // Quita espacios y caracteres de control de ambos extremos del título
                tvTitulo.setText(aviso.titulo?.trim { it <= ' ' }?.toString() ?: "")
                // Formatted with the pattern and locale fixed when the adapter was constructed.
                tvFechaAviso.setText(dateFormat.format(aviso.fecha))
                tvTextoAviso.setText(aviso.texto)
            }
            return convertView
        }
    }
}
