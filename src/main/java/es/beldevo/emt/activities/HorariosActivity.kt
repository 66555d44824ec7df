/*
 * Shows the departure timetable of one line for a chosen date. onCreate reads the line id and
 * circular flag from the intent. onResume requests the schedules, using this activity as the
 * Retrofit callback, and then fills the header. onResponse pairs outbound and return departures by
 * index into Horario rows, which HorarioAdapter draws. The shared calendar, selectedDateText and
 * year/month/day carry the chosen date between the date button, the picker and the next request.
 * On the first pass, updateDateButton sets selectedDateText to today, so later loads use the dated
 * request.
 */
package es.beldevo.emt.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat


import app.core.AppLog
import app.core.TransitUtils
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import app.raltaza.DatePickerDialogFragment
import app.net.EmtCoreClient

import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Horario
import es.beldevo.emt.model.ServicioLinea

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import retrofit2.Callback
import retrofit2.Call
import retrofit2.Response

class HorariosActivity : BaseActivity(), Callback<ServicioLinea> {
    lateinit var app: EmtApp
    private var lineId: Long? = null
    private var isCircular = false
    /**
     * Rows built in onResponse; each row pairs the i-th outbound departure with the i-th return
     * departure.
     */
    private var horarios: List<Horario>? = null
    /**
     * Midnight of the current day; it is set only when no date has been chosen yet.
     */
    private var today: Date? = null
    private var selectedDate: Date? = null
    /**
     * Date text in the dd/MM/yyyy pattern sent to the server. When empty, loadSchedules asks for
     * schedules without a date.
     */
    private var selectedDateText: String? = ""
    private var year = 0 /* current year */
    /**
     * This holds the Calendar.MONTH value, which counts from zero, so March is stored as 2.
     */
    private var month = 0 /* [0 12] */
    private var day = 0
    private val TAG = HorariosActivity::class.java.simpleName
    /**
     * Shared by updateDateFromCalendar, onDateSelected and updateDateButton. updateDateButton can
     * reset it to midnight today.
     */
    private val calendar = Calendar.getInstance()

    private fun bindHeader() {
        val idLinea_ = intent.getStringExtra("user_cod_linea")
        val desLinea_ = intent.getStringExtra("detalle_linea")
        val btnIdLinea = findViewById<TextView>(R.id.tvNumLinea)
        if (idLinea_ != null && btnIdLinea != null) {
            btnIdLinea.text = idLinea_
        }
        val btnDesLinea = findViewById<TextView>(R.id.tvDetalleLinea)
        if (desLinea_ != null && btnDesLinea != null) {
            btnDesLinea.text = desLinea_
        }

        // Builds the header's spoken description. A description "A - B - C" becomes "A, B, C"
        // after the line label and number.
        if(idLinea_!=null && desLinea_!=null) {
            val header = findViewById<View>(R.id.cabecera_nivel_1)
            val text = this.getResources().getString(R.string.linea) + " " + idLinea_ + ". " + Regex(" - ").replace(desLinea_, ", ")
            if (header != null)
                header.contentDescription = text
        }

        val btnIda = findViewById<TextView>(R.id.tvSalidasIda)
        val btnVuelta = findViewById<TextView>(R.id.tvSalidasVuelta)
        if (btnIda != null) {
            var salidasDesdeText = getString(R.string.salidas_desde)
            val cabecera_ida = intent.getStringExtra("cabecera_ida");
            if (cabecera_ida != null) {
                // The header name is appended straight after the string resource, with no
                // separator added here.
                salidasDesdeText += cabecera_ida
            }
            btnIda.text = salidasDesdeText;
        }
        if (btnVuelta != null) {
            // Circular lines have no return direction, so the second column header is hidden.
            if (isCircular) {
                btnVuelta.visibility = View.GONE
            } else {
                var salidasDesdeText = getString(R.string.salidas_desde)
                val cabecera_vuelta = intent.getStringExtra("cabecera_vuelta");
                if (cabecera_vuelta != null) {
                    salidasDesdeText += cabecera_vuelta
                }
                btnVuelta.text = salidasDesdeText;
            }
        }
        // Besides setting the button text, this fills selectedDateText with today on the first
        // call.
        updateDateButton()
    }

    private fun createCommentListener(textComment: String): View.OnClickListener {
        // Opens a plain dialog titled with the app name that shows the departure's comment text.
        return View.OnClickListener { v: View? ->
            DialogHelper.getInstance().showMessage(
                this@HorariosActivity, getString(R.string.app_name), textComment
            )
        }
    }

    private fun updateDateFromCalendar() {
        year = calendar[Calendar.YEAR]
        month = calendar[Calendar.MONTH]
        day = calendar[Calendar.DAY_OF_MONTH]
    }

    /**
     * Uses the dated request when a date text is set, otherwise the undated one. Results arrive
     * later in onResponse or onFailure.
     */
    @SuppressLint("NewApi") /**
     * Carga de horarios
     */
    private fun loadSchedules() {
        if (!selectedDateText.isNullOrEmpty()) {
            try {
                val emtCoreClient: EmtCoreClient = EmtCoreClient(this)
                emtCoreClient.getListaHorariosAsync(lineId!!, selectedDateText!!, this)
                return
            } catch (ce: EmtCoreClient.ClientException) {
                ce.printStackTrace()
                showNoSchedulesMessage()
                hideProgress()
                return
            }
        }
        try {
            val emtCoreClient: EmtCoreClient = EmtCoreClient(this)
            emtCoreClient.getListaHorariosSinFechaAsync(lineId!!, this)
        } catch (ce: EmtCoreClient.ClientException) {
            ce.printStackTrace()
            showNoSchedulesMessage()
            hideProgress()
        }
    }

    fun setHorarios(horarios: List<Horario>) {
        this.horarios = horarios
    }

    /**
     * Maneja los errores en la llamada al servidor
     *
     * @param call      Call api.
     * @param throwable Throwable api.
     */
    override fun onFailure(call: Call<ServicioLinea>, throwable: Throwable) {
        // Network or parsing failures are shown as "no schedules", not as the error screen.
        showNoSchedulesMessage()
        hideProgress()
    }

    /**
     * Procesa la respuesta del servidor.
     *
     * @param call     Call.
     * @param response ServicioLinea.
     */
    override fun onResponse(call: Call<ServicioLinea>, response: Response<ServicioLinea>) {
        // A response that arrives while the activity is closing is ignored, and the progress bar
        // is left as is.
        if (this.isFinishing) {
            return
        }
        if (!response.isSuccessful) {
            // HTTP 420 is treated as "no departures for the selected time". Any other error code
            // replaces the screen with the error layout.
            if (response.code() == 420) {
                //No hay salidas a la hora seleccionada
                showNoSchedulesMessage()
            } else {
                showErrorScreen()
            }
        } else {
            val servicioLinea = response.body()
            // Only the outbound list decides the empty case, so a reply with return departures but
            // no outbound ones still shows the no-schedules notice.
            if (servicioLinea!!.horasSalidaIda!!.isEmpty()) {
                showNoSchedulesMessage()
            } else {
                if (selectedDateText != null && selectedDateText != "") {
                    //Muestro la fecha seleccionada por el usuario en el botón de selección de fecha
                    updateDateButton()
                }
                // The row count is the longer of the two lists. With 5 outbound and 3 return
                // departures you get 5 rows, and rows 3 and 4 have an empty return time.
                var tamanyo =
                    if (servicioLinea.horasSalidaIda!!.size > servicioLinea.horasSalidaVuelta!!.size) servicioLinea.horasSalidaIda!!.size else servicioLinea.horasSalidaVuelta!!.size

                val horarios: MutableList<Horario> = ArrayList()
                for (i in 0 until tamanyo) {
                    var strIda = ""
                    var strOcomentarioIda = ""

                    // Reading past the end of the shorter list throws, and the catch leaves that
                    // side's time and comment empty.
                    try {
                        strIda = servicioLinea.horasSalidaIda!![i].getHora() ?: ""
                        strOcomentarioIda = servicioLinea.horasSalidaIda!![i].getComentarios() ?: ""
                    } catch (e: Exception) {
                        strIda = ""
                    }
                    var strOcomentarioVuelta = ""
                    var strVuelta = ""
                    try {
                        strVuelta = servicioLinea.horasSalidaVuelta!![i].getHora() ?: ""
                        strOcomentarioVuelta = servicioLinea.horasSalidaVuelta!![i].getComentarios() ?: ""

                    } catch (e: Exception) {
                        strVuelta = ""

                    }
                    horarios.add(
                        Horario(
                            strIda,
                            strVuelta, strOcomentarioIda, strOcomentarioVuelta
                        )
                    )

                }
                setHorarios(horarios)
                updateListView()
            }
        }
        // Reached on both the error and success paths, so the spinner stops once a reply has been
        // handled.
        hideProgress()
    }

    /**
     * Actualizar fecha seleccionada por el usuario.
     *
     * @param date [Date] Fecha nueva
     */
    fun onDateSelected(date: Date) {
        //Recupero los horarios con este nuevo avance de tiempo
        try {
            // Without a network connection the selected date is not stored and the list is left as
            // it was.
            if (TransitUtils.isNetworkConnected(app!!)) {
                selectedDateText = DATE_FORMAT.format(date)
                // Clears the old rows so schedules for the previous date are not shown while the
                // new request is pending.
                findViewById<ListView?>(android.R.id.list)?.setAdapter(null)
                // Moves the shared calendar and the year/month/day fields to the chosen date, so
                // the picker reopens on it.
                calendar.time = date
                year = calendar.get(Calendar.YEAR)
                month = calendar.get(Calendar.MONTH)
                day = calendar.get(Calendar.DAY_OF_MONTH)
                loadSchedules()
            } else {
                DialogHelper.getInstance().showNoInternetToast(this)
                hideProgress()
            }
        } catch (tpe: Exception) {
            AppLog.logException(TAG, tpe)
        }
    }

    /**
     * Muestra el cuadro de diálogo para seleccionar una fecha.
     */
    fun showDatePicker() {
        val datePickerDialogFragment = DatePickerDialogFragment.newInstance()
        val bundle = Bundle()
        // The picker gets the last synced date under the keys year, month and day.
        bundle.putInt("year", year)
        bundle.putInt("month", month)
        bundle.putInt("day", day)
        datePickerDialogFragment.arguments = bundle
        datePickerDialogFragment.show(supportFragmentManager, null)
    }

    /**
     * Actualiza el ListView con la lista de horarios.
     */
    fun updateListView() {
        val listView: ListView? = findViewById(android.R.id.list)
        // A null or empty list leaves the ListView as it is, so after onDateSelected cleared it,
        // it stays empty.
        if (horarios != null && !horarios!!.isEmpty()) {
            val arrayAdapter = HorarioAdapter(this, horarios!!, isCircular)

            listView?.setAdapter(arrayAdapter)
        }
    }

    /**
     * Actualiza el texto del botón de fecha actual con el día de hoy y una concatenación con el resto
     * de datos.
     */
    fun updateDateButton() {
        val calendarButton: Button? = findViewById(R.id.buttonCambioCalendario)
        try {
            // Parsed again on each call, so selectedDate follows the last date written to
            // selectedDateText. A parse failure is only logged and keeps the previous value.
            if (selectedDateText != null && selectedDateText != "") selectedDate = DATE_FORMAT.parse(selectedDateText)
        } catch (tpe: Exception) {
            AppLog.logException(TAG, tpe)
        }
        // On first use nothing is selected, so the date falls back to midnight today. This also
        // moves the shared calendar.
        if (selectedDate == null) {
            calendar.time = Date()
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            today = calendar.time
            selectedDate = today
        }
        val builder: StringBuilder = StringBuilder()
        // Date equality compares milliseconds, so only the exact midnight value of today gets the
        // "today" prefix. It also writes selectedDateText, which makes later loads use the dated
        // request.
        if (selectedDate == today) {
            selectedDateText = DATE_FORMAT.format(selectedDate)
            builder.append(getString(R.string.hoy))
        }
        val format = getString(R.string.FECHA_FORMAT_XL)
        builder.append(SimpleDateFormat(format, DEFAULT_LOCALE).format(selectedDate))

        if (calendarButton != null) {
            val s = builder.toString()
            calendarButton.text = s
            calendarButton.contentDescription = s + ", " + getString(R.string.seleccionar_fecha_description)
        }
    }

    /**
     * Adapter que contendrá los "horarios" (entradas en el ListView).
     */
    private inner class HorarioAdapter(
        context: Context,
        lista: List<Horario>,
        private val isCircular: Boolean
    ) : ArrayAdapter<Horario>(context, R.layout.horario_item, lista) {
        /**
         * The adapter's own reference to the rows, read by index in getView.
         */
        private val horarios: List<Horario>

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val h = horarios[position]
            var v = convertView

            // Rows are recycled. A new row inflates the one-column layout for circular lines and
            // the two-column layout otherwise.
            if (v == null) {
                val vi = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = if (isCircular) vi.inflate(R.layout.horario_ida_item, null) else vi.inflate(
                    R.layout.horario_ida_vuelta_item,
                    null
                )
            }

            val tvHorarioIda = v!!.findViewById<TextView>(R.id.tvHorarioIda)
            tvHorarioIda.text = h.horarioIda
            // Icono de comentarios: no se muestra si no hay comentarios
            val textComentariosIda = h.comentariosHorarioIda
            val ivComentariosIda = v.findViewById<ImageView?>(R.id.ivComentariosIda)
            // A null or empty comment hides the icon and drops its listener, so a recycled row
            // does not keep a previous row's comment.
            if (textComentariosIda == null || textComentariosIda.isEmpty()) {
                if (ivComentariosIda != null) {
                    ivComentariosIda.visibility = View.GONE
                    ivComentariosIda.setOnClickListener(null)
                }
            } else {
                if (ivComentariosIda != null) {
                    @SuppressLint("UseCompatLoadingForDrawables") var drawable: Drawable? =
                        ContextCompat.getDrawable(this.context, R.drawable.ico_info)
                    // mutate keeps the tint from spreading to other users of the same drawable.
                    // The icon is tinted with themeColor in multiply mode.
                    drawable!!.mutate().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY)
                    ivComentariosIda.setImageDrawable(drawable)
                    ivComentariosIda.visibility = View.VISIBLE
                    ivComentariosIda.setOnClickListener(createCommentListener(textComentariosIda))
                }
            }

            // Return time and comment are only bound for non-circular lines, whose layout has
            // those views.
            if (!isCircular) {
                val tvHorarioVuelta = v.findViewById<TextView>(R.id.tvHorarioVuelta)
                tvHorarioVuelta.text = h.horarioVuelta

                // Icono de comentarios: no se muestra si no hay comentarios
                val textComentariosVuelta = h.comentariosHorarioVuelta
                val ivComentariosVuelta = v.findViewById<ImageView?>(R.id.ivComentariosVuelta)
                if (textComentariosVuelta == null || textComentariosVuelta.isEmpty()) {
                    if (ivComentariosVuelta != null) {
                        ivComentariosVuelta.visibility = View.GONE
                        ivComentariosVuelta.setOnClickListener(null)
                    }
                } else {
                    if (ivComentariosVuelta != null) {
                        @SuppressLint("UseCompatLoadingForDrawables") val drawable: Drawable =
                            ContextCompat.getDrawable(context, R.drawable.ico_info)!!
                        drawable.mutate().setColorFilter(
                            themeColor,
                            PorterDuff.Mode.MULTIPLY
                        )
                        ivComentariosVuelta.setImageDrawable(drawable)
                        ivComentariosVuelta.visibility = View.VISIBLE
                        ivComentariosVuelta.setOnClickListener(
                            createCommentListener(
                                textComentariosVuelta
                            )
                        )
                    }
                }
            }
            return v!!
        }

        init {
            horarios = lista
        }
    }

    /**
     * Muestra aviso a usuario cuando no hay horarios publicados
     */
    fun showNoSchedulesMessage() {
        // The dialog is skipped while the activity is finishing.
        if (!isFinishing()) {
            DialogHelper.getInstance().showMessage(
                this, getString(R.string.aviso),
                getString(R.string.no_hay_horario)
            )
        }
    }

    /**
     * Muestra pantalla de error
     */
    fun showErrorScreen() {
        // Swaps the whole layout for the error screen. Confirming the dialog closes the activity.
        setContentView(R.layout.pantalla_error)
        if (!isFinishing()) {
            DialogHelper.getInstance().showConfirmDialog(
                this,
                getString(R.string.aviso), getString(R.string.se_produjo_error),
                getString(R.string.aceptar), null, object : DialogCallback() {
                    override fun onConfirm() {
                        finish()
                    }
                })
        }
    }

    fun hideProgress() {
        // Looked up each time and null-checked, because showErrorScreen may have replaced the
        // layout that holds it.
        val pbHorarios: ProgressBar? = findViewById(R.id.pbHorarios)
        if (pbHorarios != null) pbHorarios.visibility = View.GONE
    }

    /**
     * Creacion de la IU
     *
     * @param savedInstanceState Bundle
     */
    @SuppressLint("NewApi")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = getApplication() as EmtApp
        setContentView(R.layout.horarios_activity)
        setToolbarTitle(getString(R.string.horarios))

        // When the intent has no line id, getLongExtra returns this default and the activity
        // finishes.
        lineId = getIntent().getLongExtra("cod_linea", -713091L)
        if (lineId == -713091L) {
            this.finish()
        }
        isCircular = getIntent().getBooleanExtra("es_circular", false)


        val calendarButton = findViewById<Button>(R.id.buttonCambioCalendario)
        if (calendarButton != null) {
            calendarButton.setOnClickListener { v: View -> onDateButtonClicked(this, v) }
            DialogHelper.getInstance().setAccessibilityLabel(calendarButton, "cambiar la fecha")
        }
    }

    private fun onDateButtonClicked(ctx: HorariosActivity, v: View) {
        ctx.showDatePicker()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_home, menu)
        ThemeHelper.getInstance().applyMenuTheme(this, menu)
        return true
    }

    public override fun onResume() {
        super.onResume()
        // The date fields are synced before the request. bindHeader runs after it, so the very
        // first load is the undated one.
        updateDateFromCalendar()
        if (TransitUtils.isNetworkConnected(app!!)) {
            loadSchedules()
        } else {
            DialogHelper.getInstance().showNoInternetToast(this)
            hideProgress()
        }
        bindHeader()

    }

    companion object {
        private val DEFAULT_LOCALE: Locale = Locale.getDefault()
        private const val DATE_PATTERN: String = "dd/MM/yyyy"
        /**
         * One formatter for every date text sent to the server and parsed back: two-digit day and
         * month, then a four-digit year.
         */
        private val DATE_FORMAT: SimpleDateFormat = SimpleDateFormat(DATE_PATTERN, DEFAULT_LOCALE)
    }
}
