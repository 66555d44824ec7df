/*
 * Shows each stop of the journey tracked by EmtApp.trajectoryController as a list row, with an
 * alarm toggle, the bus position and accessibility text. The constructor takes the controller's
 * stop list and the init block loads colors and icons. getView reuses a ViewHolder kept in the
 * row's tag, then styles the row in four passes that overwrite each other: origin or destination
 * highlighting, position against currentPosition, the controller's getStopStatus, and finally the
 * bus state at that stop. The toggle and row click write the alarm choice into
 * ParadaLinea.checked. getView also moves currentPosition and focusedRow to the row where the bus
 * is, and focusSelectedRow then puts focus there.
 */
package app.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import app.core.AppLog
import app.core.TransitUtils
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.model.Autobus
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.service.seguimiento.TrayectoController

/**
 * Building the adapter needs EmtApp.trajectoryController and its listaParadasTrayecto to be
 * non-null, or the !! throws. currentPosition is the index of the row treated as the bus position.
 * getView compares each row against it and may reassign it while binding.
 */
class ParadasLineaSeguimientoArrayAdapter(
    private val activity: BaseActivity,
    private val layoutResId: Int,
    var currentPosition: Int
) : ArrayAdapter<ParadaLinea>(
    activity,
    layoutResId,
    EmtApp.trajectoryController?.listaParadasTrayecto!!
) {

    companion object {
        /**
         * Tag for the debug log lines written when the bus is at a stop or arriving at one.
         */
        private val TAG: String = ParadasLineaSeguimientoArrayAdapter::class.java.simpleName
    }

    /**
     * Holds the holder of the row being bound right now and is overwritten on every getView call.
     * Listeners must therefore capture the views they need instead of reading this field later.
     */
    private var holder: ViewHolder? = null
    /**
     * Container of the last bound row that matched the bus position, either through
     * currentPosition or through the bus state. It stays null until such a row is bound.
     */
    private var focusedRow: RelativeLayout? = null

    /**
     * Background of plain rows and of the dimming layer. lineColor and lineColorAlt are loaded
     * from the same color in both loading methods.
     */
    private var backgroundColor: Int = 0
    private var lineColor: Int = 0
    private var lineColorAlt: Int = 0

    /**
     * The light variants go on plain rows drawn over backgroundColor, and the dark variants on the
     * white origin and destination rows. The Active variants mark the bus: circles when it is at
     * the stop, arrows when it is arriving.
     */
    private var arrowLight: Drawable? = null
    private var arrowDark: Drawable? = null
    private var arrowLightActive: Drawable? = null
    private var arrowDarkActive: Drawable? = null
    private var originIcon: Drawable? = null
    private var destinyIcon: Drawable? = null
    private var circleLight: Drawable? = null
    private var circleDark: Drawable? = null
    private var circleLightActive: Drawable? = null
    private var circleDarkActive: Drawable? = null

    /**
     * On API 22 and up the values are resolved from theme attributes of activity.themeResId. Below
     * that, fixed color and drawable resources are used. Every field below is set by one of the
     * two branches before any getView call.
     */
    init {
        if (Build.VERSION.SDK_INT >= 22) {
            applyThemeColors()
        } else {
            applyLegacyColors()
        }
    }

    /**
     * Builds the accessibility text of a row and returns null for a null linea. With
     * currentPosition 3, rows 0 to 3 get origin, destination or plain stop text, row 4 gets the
     * next-stop-of-bus text, and rows 5 and up get the passed text. Only checkable rows up to
     * currentPosition get the alarm on or off suffix.
     */
    private fun buildDescription(
        linea: ParadaLinea?,
        position: Int,
        waitingText: String,
        empty: String
    ): String? {
        // A null linea yields null, which getView then sets as the container's contentDescription.
        if (linea == null) return null
        // Kotlin's string template turns a null code or name into the text "null", but parada
        // itself must be non-null or the !! throws.
        val codParada = "${linea.parada!!.codParada}"
        val nombreParada = "${linea.parada!!.nombreParada}"
        val description: String
        // The origin and destination checks compare codParada with the controller's paradaActual
        // and paradaDestino. If a stop matches both, the origin text is used because it is tested
        // first.
        if (position == currentPosition + 1) {
            if (EmtApp.trajectoryController?.paradaActual?.parada?.codParada == linea.parada?.codParada) {
                description = String.format(
                    activity.getString(R.string.seguimiento_activity_item_proxima_parada_bus_es_origen),
                    codParada,
                    nombreParada,
                    waitingText,
                    empty
                )
            } else if (EmtApp.trajectoryController?.paradaDestino?.parada?.codParada == linea.parada?.codParada) {
                description = String.format(
                    activity.getString(R.string.seguimiento_activity_item_proxima_parada_bus_es_destino),
                    codParada,
                    nombreParada,
                    waitingText,
                    empty
                )
            } else {
                description = String.format(
                    activity.getString(R.string.seguimiento_activity_item_proxima_parada_bus),
                    codParada,
                    nombreParada,
                    waitingText,
                    empty
                )
            }
        } else if (position > currentPosition + 1) {
            // The passed-stop format gets only three arguments, so the waiting time is not part of
            // the text for these rows.
            description = String.format(
                activity.getString(R.string.seguimiento_activity_item_parada_superada_por_bus),
                codParada,
                nombreParada,
                empty
            )
        } else {
            if (EmtApp.trajectoryController?.paradaActual?.parada?.codParada == linea.parada?.codParada) {
                description = String.format(
                    activity.getString(R.string.seguimiento_activity_item_parada_origen),
                    codParada,
                    nombreParada,
                    waitingText,
                    empty
                )
            } else if (EmtApp.trajectoryController?.paradaDestino?.parada?.codParada == linea.parada
                    ?.codParada
            ) {
                description = String.format(
                    activity.getString(R.string.seguimiento_activity_item_parada_destino),
                    codParada,
                    nombreParada,
                    waitingText,
                    empty
                )
            } else {
                description = String.format(
                    activity.getString(R.string.seguimiento_activity_item_parada),
                    codParada,
                    nombreParada,
                    waitingText,
                    empty
                )
            }
        }
        // The == true checks treat a null checkable or checked as false. A null checked on a
        // checkable row therefore reads as alarm off.
        if (position <= currentPosition && linea.checkable == true) {
            return if (linea.checked == true) {
                "$description. ${activity.getString(R.string.seguimiento_activity_item_alarm_on)}"
            } else {
                "$description. ${activity.getString(R.string.seguimiento_activity_item_alarm_off)}"
            }
        }
        return description
    }

    /**
     * Listener for the alarm toggle. It only copies the new state into the row's ParadaLinea, so
     * the model follows both user taps and programmatic isChecked changes while the listener is
     * attached.
     */
    private fun onAlarmCheckedChanged(
        linea: ParadaLinea?,
        button: CompoundButton,
        isChecked: Boolean
    ) {
        linea?.checked = isChecked
    }

    /**
     * Row tap handler. Flipping the captured toggle also runs its checked-change listener, which
     * already writes linea.checked. The method then writes the state again, and copies it to the
     * list element that indexOf finds equal to linea. The button must be non-null here because of
     * the !!.
     */
    private fun onRowClicked(button: ToggleButton?, linea: ParadaLinea?, view: View) {
        button?.let { it.isChecked = !it.isChecked }
        linea?.checked = button!!.isChecked
        val position = EmtApp.trajectoryController?.listaParadasTrayecto?.indexOf(linea)
        EmtApp.trajectoryController?.listaParadasTrayecto?.get(position!!)?.checked = linea?.checked
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated view, not on every bind.
     */
    private inner class ViewHolder {
        var itemContainer: RelativeLayout? = null
        var verticalLine: View? = null
        var simbolCircle: ImageView? = null
        var simbolTriangle: ImageView? = null
        var tvEspera: TextView? = null
        var ivParada: ImageView? = null
        var tvNumParada: TextView? = null
        var tvDetalleParada: TextView? = null
        /**
         * Alarm toggle. It is hidden for non-checkable rows and for passed rows, and disabled on
         * origin and destination rows.
         */
        var tbAlerta: ToggleButton? = null
        /**
         * Overlay shown at 0.4 alpha over rows treated as already passed.
         */
        var layer: LinearLayout? = null
        var tvLineas: TextView? = null
        /**
         * Hidden on the last row and above an origin or destination row.
         */
        var customSeparator: View? = null
    }

    /**
     * Each lookup may be null if the layout lacks that id. getView dereferences verticalLine,
     * simbolCircle, simbolTriangle, tvLineas, ivParada and customSeparator with !!, so the layout
     * must contain those ids.
     */
    private fun createViewHolder(view: View): ViewHolder {
        val worker = ViewHolder()
        worker.itemContainer = view.findViewById(R.id.itemContainer)
        worker.verticalLine = view.findViewById(R.id.verticalLine)
        worker.simbolCircle = view.findViewById(R.id.simbolCircle)
        worker.simbolTriangle = view.findViewById(R.id.simbolTriangle)
        worker.tvEspera = view.findViewById(R.id.tvEspera)
        worker.ivParada = view.findViewById(R.id.ivParada)
        worker.tvNumParada = view.findViewById(R.id.tvNumParada)
        worker.tvDetalleParada = view.findViewById(R.id.tvDetalleParada)
        worker.tbAlerta = view.findViewById(R.id.tbAlerta)
        worker.layer = view.findViewById(R.id.layer)
        worker.tvLineas = view.findViewById(R.id.tvLineas)
        worker.customSeparator = view.findViewById(R.id.customSeparator)
        return worker
    }

    /**
     * Uses the single-argument Resources.getColor. Both arrow Active variants share one red arrow,
     * and both circle Active variants share one red circle, so light and dark rows look the same
     * when active.
     */
    private fun applyLegacyColors() {
        backgroundColor = activity.resources.getColor(R.color._ColorAzulFondo)
        lineColor = activity.resources.getColor(R.color._ColorAzulLinea)
        lineColorAlt = activity.resources.getColor(R.color._ColorAzulLinea)
        arrowLight =
            ContextCompat.getDrawable(activity, R.drawable.va_journey_arrow_up_white)
        arrowDark =
            ContextCompat.getDrawable(activity, R.drawable.va_journey_arrow_up_dark_blue)
        arrowLightActive =
            ContextCompat.getDrawable(activity, R.drawable.va_journey_arrow_up_red)
        arrowDarkActive =
            ContextCompat.getDrawable(activity, R.drawable.va_journey_arrow_up_red)
        originIcon =
            ContextCompat.getDrawable(activity, R.drawable.va_journey_origin_dark_blue)
        destinyIcon =
            ContextCompat.getDrawable(activity, R.drawable.va_journey_destiny_dark_blue)
        circleLight =
            ContextCompat.getDrawable(activity, R.drawable.circulo_linea_blanco)
        circleDark = ContextCompat.getDrawable(activity, R.drawable.circulo_linea)
        circleLightActive =
            ContextCompat.getDrawable(activity, R.drawable.circulo_linea_rojo)
        circleDarkActive =
            ContextCompat.getDrawable(activity, R.drawable.circulo_linea_rojo)
    }

    /**
     * Every color and drawable is resolved from an attribute of the activity's theme. Light and
     * dark variants can therefore differ per theme, unlike the legacy set.
     */
    private fun applyThemeColors() {
        val themeHelper = ThemeHelper.getInstance()
        backgroundColor = themeHelper.getThemeColor(
            activity,
            activity.themeResId,
            R.attr.ThemeColorAzulHome
        )
        lineColor =
            themeHelper.getThemeColor(activity, activity.themeResId, R.attr.ThemeColorAzulLinea)
        lineColorAlt =
            themeHelper.getThemeColor(activity, activity.themeResId, R.attr.ThemeColorAzulLinea)
        arrowLight = themeHelper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableJourneyListArrowLigth
        )
        arrowDark = themeHelper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableJourneyListArrowDark
        )
        arrowLightActive = themeHelper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableJourneyListArrowLigthActive
        )
        arrowDarkActive = themeHelper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableJourneyListArrowDarkActive
        )
        originIcon = themeHelper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableJourneyListOriginBusStop
        )
        destinyIcon = themeHelper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableJourneyListDestinyBusStop
        )
        circleLight = themeHelper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableJourneyListCircleLigth
        )
        circleDark = themeHelper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableJourneyListCircleDark
        )
        circleLightActive = themeHelper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableJourneyListCircleLigthActive
        )
        circleDarkActive = themeHelper.getThemedDrawable(
            activity,
            activity.themeResId,
            R.attr.ThemeDrawableJourneyListCircleDarkActive
        )
    }

    /**
     * Because rows are recycled, every property changed for one row must be set again for the
     * next. This is why visibility, listeners, clickability and colors are assigned on every path
     * below.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // New views get a fresh holder stored as their tag, and recycled views get their holder
        // back from the tag.
        if (convertView == null) {
            val inflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflating with a null parent means the root's layout_ attributes are not applied
            // from a parent.
            convertView = inflater.inflate(layoutResId, null)
            holder = createViewHolder(convertView!!)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        // Rows are read from the controller's list by index. nextLinea is null for the last row,
        // which the separator logic relies on.
        val linea = EmtApp.trajectoryController?.listaParadasTrayecto?.get(position)
        val nextLinea = if (position + 1 < count) EmtApp.trajectoryController?.listaParadasTrayecto?.get(position +1) else null

        val parada = linea?.parada
        // The stop's paradasLinea and this row's linea go to TransitUtils.joinLineasExcept. The
        // result is shown through setLineasFromString below.
        val lineas = TransitUtils.joinLineasExcept(
            linea?.parada?.paradasLinea,
            linea?.linea
        )

        val codParada = "${parada?.codParada}"
        // waitingText is used only inside the accessibility description. The visible wait text
        // comes from tiempoEsperaSeguimiento further down.
        val waitingText = TransitUtils.getWaitingTimeText(activity, linea?.espera)
        // Resets the toggle and overlay a recycled view may have hidden or shown for its previous
        // row.
        holder?.tbAlerta?.visibility = View.VISIBLE
        holder?.layer?.visibility = View.GONE
        holder?.tvNumParada?.text = codParada
        holder?.tvDetalleParada?.text = parada?.nombreParada
        // Origin and destination are recognized by equal codParada with the controller's
        // paradaActual and paradaDestino. Those rows get a visible but disabled toggle and no row
        // click.
        if (EmtApp.trajectoryController?.paradaActual?.parada?.codParada != linea?.parada?.codParada &&
            EmtApp.trajectoryController?.paradaDestino?.parada?.codParada != linea?.parada?.codParada) {
            // checkable must be non-null for rows that are neither origin nor destination, or the
            // !! throws.
            if (linea?.checkable!!) {
                holder?.tbAlerta?.isEnabled = true
                // The listener is replaced on every bind, so a recycled toggle writes into this
                // row's linea and not the previous one.
                holder?.tbAlerta?.setOnCheckedChangeListener { buttonView, b -> onAlarmCheckedChanged(linea, buttonView, b) }
                // The toggle of this row is captured now, as the holder field changes with each bound row
                val tbAlerta = holder?.tbAlerta
                holder?.itemContainer?.setOnClickListener { v -> onRowClicked(tbAlerta, linea, v) }
            } else {
                // Non-checkable stops lose the toggle, its listener and the row click entirely.
                holder?.tbAlerta?.isEnabled = false
                holder?.tbAlerta?.setOnCheckedChangeListener(null)
                holder?.tbAlerta?.visibility = View.GONE
                holder?.itemContainer?.setOnClickListener(null)
            }
        } else {
            holder?.tbAlerta?.isEnabled = false
            holder?.tbAlerta?.setOnCheckedChangeListener(null)
            holder?.itemContainer?.setOnClickListener(null)
        }
        TransitUtils.setLineasFromString(holder?.tvLineas, lineas)
        // An empty string fills the last format argument of every description variant.
        holder?.itemContainer?.contentDescription = buildDescription(linea, position, waitingText, "")

        // Accessibility action labels are set only for rows up to the bus.
        if (position <= currentPosition) {
            // Checked origin or destination rows get no action label and are made non-clickable
            // and non-focusable. The bus-position pass further down can make the container
            // focusable again.
            if (linea?.checked == true) {
                if (EmtApp.trajectoryController?.paradaActual?.parada?.codParada != linea?.parada?.codParada &&
                    EmtApp.trajectoryController?.paradaDestino?.parada?.codParada != linea?.parada?.codParada) {
                    DialogHelper.getInstance().setAccessibilityLabel(
                        holder?.itemContainer,
                        activity.getString(
                            R.string.action_desactivar_alarma_parada_seguimiento
                        )
                    )
                } else {
                    holder?.itemContainer?.isClickable = false
                    holder?.itemContainer?.isFocusable = false
                }
            } else {
                DialogHelper.getInstance().setAccessibilityLabel(
                    holder?.itemContainer,
                    activity.getString(
                        R.string.action_activar_alarma_parada_seguimiento
                    )
                )
            }
        }

        //Inicio Resaltar item correspondiente al origen y destino del trayecto en el listview
        if (EmtApp.trajectoryController?.paradaActual?.parada?.codParada != linea?.parada?.codParada &&
            EmtApp.trajectoryController?.paradaDestino?.parada?.codParada != linea?.parada?.codParada) {
            // Plain row styling: white toggle selector, theme background, white line and text,
            // light icons and no stop icon. isChecked is set after the listener is attached, so it
            // writes the same value back to linea.
            holder?.tbAlerta?.background = ContextCompat.getDrawable(
                activity,
                R.drawable.selector_va_toggle_button_alerta_white
            )
            holder?.tbAlerta?.isChecked = linea?.checked ?: false
            holder?.itemContainer?.setBackgroundColor(backgroundColor)
            holder?.verticalLine!!.setBackgroundColor(Color.WHITE)
            holder?.verticalLine?.visibility = View.VISIBLE
            holder?.simbolCircle!!.setImageDrawable(circleLight)
            holder?.simbolTriangle!!.setImageDrawable(arrowLight)
            holder?.simbolTriangle?.visibility = View.VISIBLE
            holder?.tvNumParada?.setTextColor(Color.WHITE)
            holder?.tvDetalleParada?.setTextColor(Color.WHITE)
            holder?.tvEspera?.setTextColor(Color.WHITE)
            holder?.tvLineas!!.setTextColor(Color.WHITE)
            holder?.ivParada!!.visibility = View.GONE
        } else {
            // Origin and destination rows always get their alarm forced on in the model. They use
            // a white background with lineColor text and the dark icons.
            linea?.checked = true
            holder?.itemContainer?.setBackgroundColor(Color.WHITE)
            holder?.tbAlerta?.isChecked = true
            // The very-high-contrast theme gets the black toggle selector, and every other theme
            // the dark blue one.
            if (activity.themeResId == R.style.AppTheme_MuyAltoContraste) {
                holder?.tbAlerta?.background = ContextCompat.getDrawable(
                    activity,
                    R.drawable.selector_va_toggle_button_alerta_black
                )
            } else {
                holder?.tbAlerta?.background = ContextCompat.getDrawable(
                    activity,
                    R.drawable.selector_va_toggle_button_alerta_dark_blue
                )
            }
            holder?.verticalLine!!.setBackgroundColor(lineColorAlt)
            holder?.verticalLine?.visibility = View.VISIBLE
            holder?.simbolCircle!!.setImageDrawable(circleDark)
            holder?.simbolTriangle!!.setImageDrawable(arrowDark)
            holder?.simbolTriangle?.visibility = View.VISIBLE
            holder?.tvNumParada?.setTextColor(lineColor)
            holder?.tvDetalleParada?.setTextColor(lineColor)
            holder?.tvEspera?.setTextColor(lineColor)
            holder?.tvLineas!!.setTextColor(lineColor)
            holder?.ivParada!!.visibility = View.VISIBLE
            // When a stop is both origin and destination, the destination icon wins because it is
            // set second.
            if (EmtApp.trajectoryController?.paradaActual?.parada?.codParada == linea?.parada?.codParada) {
                holder?.ivParada?.setImageDrawable(originIcon)
            }
            if (EmtApp.trajectoryController?.paradaDestino?.parada?.codParada == linea?.parada?.codParada) {
                holder?.ivParada?.setImageDrawable(destinyIcon)
            }
        }
        //Fin Resaltar item correspondiente al origen y destino del trayecto en el listview

        //Inicio editar elementos de la fila
        /*
        Icono autobús por encima de la posición del autobús
         */

        if (position == currentPosition) {
            // Bus row: an espera of exactly 0 marks the circle active, and anything else,
            // including null, marks the arrow active. For example, espera 0 on a row with origin
            // true shows circleDarkActive. The dark or light choice here follows the origin and
            // destiny flags, not the codParada comparison.
            if (linea?.espera != null && linea.espera == 0) {
                if (linea.origin == true || linea.destiny == true) {
                    holder?.simbolCircle?.setImageDrawable(circleDarkActive)
                } else {
                    holder?.simbolCircle?.setImageDrawable(circleLightActive)
                }
            } else {
                if (linea?.origin == true || linea?.destiny == true) {
                    holder?.simbolTriangle?.setImageDrawable(arrowDarkActive)
                } else {
                    holder?.simbolTriangle?.setImageDrawable(arrowLightActive)
                }
            }
            // Makes the bus row focusable and remembers it, so focusSelectedRow can move focus
            // there.
            holder?.itemContainer?.isFocusable = true
            holder?.itemContainer?.isFocusableInTouchMode = true
            this.focusedRow = holder?.itemContainer
        }
        /*
        Lineal semitransparente para las paradas por la q el autobús ya ha pasado.
        En esta capa no se permite realizar ninguna acción.
         */

        if (position > currentPosition) {
            // Rows after currentPosition are dimmed and made inert. The click is removed, the
            // toggle is unchecked and hidden, and the symbols are gone. The wait text is
            // INVISIBLE, not GONE, so its space is kept.
            holder?.itemContainer?.setOnClickListener(null)
            holder?.layer?.alpha = 0.4f
            holder?.layer?.setBackgroundColor(backgroundColor)
            holder?.layer?.visibility = View.VISIBLE
            holder?.tvEspera?.visibility = View.INVISIBLE
            holder?.tbAlerta?.isChecked = false
            holder?.tbAlerta?.isClickable = false
            holder?.tbAlerta?.isFocusable = false
            holder?.tbAlerta?.visibility = View.GONE
            holder?.simbolCircle?.visibility = View.GONE
            holder?.simbolTriangle?.visibility = View.GONE
        } else {
            // Rows up to the bus restore what a recycled passed row may have hidden. The toggle
            // shows linea.checked again, and a null checked shows as off.
            holder?.tvEspera?.visibility = View.VISIBLE
            holder?.tvEspera?.text = linea?.tiempoEsperaSeguimiento
            holder?.tbAlerta?.isChecked = linea?.checked ?: false
            holder?.tbAlerta?.isClickable = true
            holder?.tbAlerta?.isFocusable = true
            holder?.simbolCircle?.visibility = View.VISIBLE
            holder?.simbolTriangle?.visibility = View.VISIBLE
        }

        /*
        Mostrado de separador solo si la parada siguiente no es origen o destino.
         */

        if (nextLinea != null && (nextLinea.destiny!! || nextLinea.origin!!)) {
            holder?.customSeparator!!.visibility = View.GONE
        } else {
            if (position == count - 1) {
                holder?.customSeparator!!.visibility = View.GONE
            } else {
                holder?.customSeparator!!.visibility = View.VISIBLE
            }
        }
        //Fin editar elementos de la fila
        //Inicio cambiar estilo elementos de la fila dependiendo del estado de la parada
        val stopStatus = if (linea != null) EmtApp.trajectoryController?.getStopStatus(linea) else null
        // The controller's stop status overrides the earlier styling. PASADA dims the row whatever
        // its position, NORMAL and RESALTADA reapply the plain and highlighted looks, and a null
        // status keeps what was set above.
        when (stopStatus) {
            TrayectoController.StopStatus.PASADA -> {
                // Same inert dimming as for rows after currentPosition, applied here on the
                // controller's verdict.
                holder?.itemContainer?.setOnClickListener(null)
                holder?.layer?.alpha = 0.4f
                holder?.layer?.setBackgroundColor(backgroundColor)
                holder?.layer?.visibility = View.VISIBLE
                holder?.tvEspera?.visibility = View.INVISIBLE
                holder?.tbAlerta?.isChecked = false
                holder?.tbAlerta?.isClickable = false
                holder?.tbAlerta?.isFocusable = false
                holder?.tbAlerta?.visibility = View.GONE
                holder?.simbolCircle?.visibility = View.GONE
                holder?.simbolTriangle?.visibility = View.GONE
            }
            TrayectoController.StopStatus.NORMAL -> {
                // Resets colors, icons and the toggle state to the plain look. Visibility of the
                // layer, the wait text and the symbols stays as the position pass left it.
                holder?.tbAlerta?.background = ContextCompat.getDrawable(
                    activity,
                    R.drawable.selector_va_toggle_button_alerta_white
                )
                holder?.tbAlerta?.isChecked = linea?.checked ?: false
                holder?.itemContainer?.setBackgroundColor(backgroundColor)
                holder?.verticalLine!!.setBackgroundColor(Color.WHITE)
                holder?.verticalLine?.visibility = View.VISIBLE
                holder?.simbolCircle!!.setImageDrawable(circleLight)
                holder?.simbolTriangle!!.setImageDrawable(arrowLight)
                holder?.simbolTriangle?.visibility = View.VISIBLE
                holder?.tvNumParada?.setTextColor(Color.WHITE)
                holder?.tvDetalleParada?.setTextColor(Color.WHITE)
                holder?.tvEspera?.setTextColor(Color.WHITE)
                holder?.tvLineas!!.setTextColor(Color.WHITE)
                holder?.ivParada!!.visibility = View.GONE
            }
            TrayectoController.StopStatus.RESALTADA -> {
                // linea is non-null here, because stopStatus is only non-null when linea is. The
                // stop's alarm is forced on as for origin and destination rows.
                linea!!.checked = true
                holder?.itemContainer?.setBackgroundColor(Color.WHITE)
                holder?.tbAlerta?.isChecked = true
                if (activity.themeResId == R.style.AppTheme_MuyAltoContraste) {
                    holder?.tbAlerta?.background = ContextCompat.getDrawable(
                        activity,
                        R.drawable.selector_va_toggle_button_alerta_black
                    )
                } else {
                    holder?.tbAlerta?.background = ContextCompat.getDrawable(
                        activity,
                        R.drawable.selector_va_toggle_button_alerta_dark_blue
                    )
                }
                holder?.verticalLine!!.setBackgroundColor(lineColorAlt)
                holder?.verticalLine?.visibility = View.VISIBLE
                holder?.simbolCircle!!.setImageDrawable(circleDark)
                holder?.simbolTriangle!!.setImageDrawable(arrowDark)
                holder?.simbolTriangle?.visibility = View.VISIBLE
                holder?.tvNumParada?.setTextColor(lineColor)
                holder?.tvDetalleParada?.setTextColor(lineColor)
                holder?.tvEspera?.setTextColor(lineColor)
                holder?.tvLineas!!.setTextColor(lineColor)
                holder?.ivParada!!.visibility = View.VISIBLE
                if (EmtApp.trajectoryController?.paradaActual?.parada?.codParada == linea.parada?.codParada) {
                    holder?.ivParada?.setImageDrawable(originIcon)
                }
                if (EmtApp.trajectoryController?.paradaDestino?.parada?.codParada == linea.parada?.codParada) {
                    holder?.ivParada?.setImageDrawable(destinyIcon)
                }
            }
            else -> {}
        }
        //Fin cambiar estilo elementos de la fila dependiendo del estado de la parada
        //Inicio cambiar estilo elementos de la fila dependiendo del estado el autobus en dicha parada
        if (linea != null && EmtApp.trajectoryController?.autobus?.estado?.compareTo(Autobus.Estado.En(linea)) == 0) {
            // When the bus state compares equal to En(linea), the bus is treated as at this stop.
            // The circle turns active, the wait text shows the pattern with "--", and this row
            // becomes focusedRow.
            if (EmtApp.trajectoryController?.paradaActual?.parada?.codParada != linea.parada?.codParada &&
                EmtApp.trajectoryController?.paradaDestino?.parada?.codParada != linea.parada?.codParada) {
                holder?.simbolCircle?.setImageDrawable(circleLightActive)
            } else {
                holder?.simbolCircle?.setImageDrawable(circleDarkActive)
            }
            holder?.tvEspera?.text = String.format(
                activity.getString(R.string.waiting_time_pattern_screen),
                "--"
            )
            val nameParada = EmtApp.trajectoryController?.autobus?.estado?.paradaLinea?.parada?.nombreParada

            AppLog.debug(TAG, "Estado autobús en: $nameParada")

            holder?.itemContainer?.isFocusable = true
            holder?.itemContainer?.isFocusableInTouchMode = true
            this.focusedRow = holder?.itemContainer
            // getPosition looks linea up in the adapter's list. The new currentPosition applies
            // from the next getView call onward, since this row was already styled against the old
            // value.
            this.currentPosition = getPosition(linea)
        } else if (linea != null && EmtApp.trajectoryController?.autobus?.estado?.compareTo(Autobus.Estado.Llegando(linea)) == 0) {
            // A bus state equal to Llegando(linea) marks the arrow active instead of the circle
            // and leaves the wait text as set. It moves focusedRow and currentPosition the same
            // way.
            if (EmtApp.trajectoryController?.paradaActual?.parada?.codParada != linea.parada?.codParada &&
                EmtApp.trajectoryController?.paradaDestino?.parada?.codParada != linea.parada?.codParada) {
                holder?.simbolTriangle?.setImageDrawable(arrowLightActive)
            } else {
                holder?.simbolTriangle?.setImageDrawable(arrowDarkActive)
            }
            val nameParada = EmtApp.trajectoryController?.autobus?.estado?.paradaLinea?.parada?.nombreParada

            AppLog.debug(TAG, "Estado autobús llegando a: $nameParada")

            holder?.itemContainer?.isFocusable = true
            holder?.itemContainer?.isFocusableInTouchMode = true
            this.focusedRow = holder?.itemContainer
            this.currentPosition = getPosition(linea)
        }

        //Fin cambiar estilo elementos de la fila dependiendo del estado el autobus en dicha parada
        return convertView!!
    }

    /**
     * Requests focus on the last row recorded while binding. It does nothing until some row has
     * been bound at the bus position, so it is meant to be called after the list has laid out its
     * rows.
     */
    fun focusSelectedRow() {
        focusedRow?.requestFocus()
    }
}
