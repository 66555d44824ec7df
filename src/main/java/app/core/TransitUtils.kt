/*
 * Provides stateless helpers for screens that show transit lines, stops and waiting times: text
 * formatting, favourite and notice button styling, device capability checks and repository
 * lookups. Shared formatter instances in the companion are reused by every call: numberFormat for
 * distances and numbers, timeFormat for day-and-time keys. Line lists travel as '#'-joined
 * strings: joinLineas and joinLineasExcept build them, and setLineasFromString splits them back
 * for display through formatLineas. The mark and unmark helpers set the tag "checked" or
 * "unchecked", the icon and the accessibility text together, so the tag always matches the icon
 * they chose. Every notice button first passes through resetButton, which hides it, and is shown
 * again only when there are notices to list.
 */
package app.core

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.hardware.Camera
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.database.TransitRepository
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.model.Aviso
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.ParadaLinea
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.Serializable
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.sql.SQLException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class TransitUtils {
    companion object {
        private const val TAG = "Utils"
        /**
         * Ordered so that index codPV - 1 selects the name, covering codes 1 through 12.
         */
        private val pdvResIds = intArrayOf(
            R.string.pdv1, R.string.pdv2, R.string.pdv3, R.string.pdv4, R.string.pdv5,
            R.string.pdv6, R.string.pdv7, R.string.pdv8, R.string.pdv9, R.string.pdv10,
            R.string.pdv11, R.string.pdv12,
        )
        /**
         * Fixed symbols give European-style output whatever the device locale, e.g. 1234.5 becomes
         * "1.234,5"; at most two decimals are kept.
         */
        private val numberFormat = DecimalFormat("###,###.##", DecimalFormatSymbols().apply {
            groupingSeparator = '.'
            decimalSeparator = ','
        })
        /**
         * Only hours and minutes in 24-hour form; formatDayAndTime prefixes the weekday number
         * itself.
         */
        private val timeFormat = SimpleDateFormat("HH:mm")

        /**
         * codPV must be 1..12: 1 maps to pdv1 and 12 to pdv12, a null code throws at the !! and
         * any other value is outside pdvResIds.
         */
        fun getPvName(context: Context, codPV: Int?): String =
            context.resources.getString(pdvResIds[codPV!! - 1])

        /**
         * Spoken variant: values 0..20 fill the numeric pattern, anything above 20 uses a
         * dedicated "more than 20" string, and null or negative values use the unavailable string.
         */
        fun getWaitingTimeText(activity: Activity, waitingTime: Int?): String =
            when {
                waitingTime != null && waitingTime in 0..20 -> {
                    String.format(
                        activity.getString(R.string.waiting_time_pattern_screen), waitingTime.toString())
                }
                waitingTime != null && waitingTime > 20 ->
                    activity.getString(R.string.waiting_time_pattern_reader_more_than_20)
                else -> activity.getString(R.string.waiting_time_pattern_reader_unavailable)
            }

        /**
         * Screen variant: every case goes through the same numeric pattern, so 7 gives "7", 25
         * gives "+20" and null or -1 gives "--".
         */
        fun formatWaitingTime(activity: Activity, waitingTime: Int?): String =
            when {
                waitingTime != null && waitingTime in 0..20 -> {
                    String.format(
                        activity.getString(R.string.waiting_time_pattern_screen), waitingTime.toString())
                }
                waitingTime != null && waitingTime > 20 -> {
                    String.format(activity.getString(R.string.waiting_time_pattern_screen), "+20")
                }
                else -> {
                    String.format(activity.getString(R.string.waiting_time_pattern_screen), "--")
                }
            }

        /**
         * Checks only the GPS provider; network-based location is ignored here.
         */
        fun isGpsEnabled(context: Context): Boolean =
            (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .isProviderEnabled(LocationManager.GPS_PROVIDER)

        /**
         * The infix and binds tighter than >=, so the size bits are masked first and then
         * compared, meaning xlarge screens also count as large.
         */
        fun isLargeScreen(context: Context): Boolean =
            ((context.resources.configuration.screenLayout) and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE)

        /**
         * From API 19 the combined location mode is read; earlier versions report enabled when any
         * provider is listed as allowed.
         */
        fun isLocationEnabled(context: Context): Boolean =
            if (Build.VERSION.SDK_INT >= 19) {
                // Starts at 0, the value of LOCATION_MODE_OFF, so a missing setting is read as
                // location disabled.
                var mode = 0
                try {
                    mode = Settings.Secure.getInt(
                        context.contentResolver,
                        Settings.Secure.LOCATION_MODE
                    )
                } catch (e: Settings.SettingNotFoundException) {
                    e.printStackTrace()
                }

                mode != Settings.Secure.LOCATION_MODE_OFF
            } else {
                val locationProviders = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED
                )

                locationProviders.isNotEmpty()
            }

        /**
         * No active network gives null, which the == true comparison turns into false.
         */
        fun isNetworkConnected(context: Context): Boolean =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo?.isConnectedOrConnecting == true

        /**
         * Same masking as isLargeScreen, but only the xlarge size bucket passes.
         */
        fun isXLargeScreen(context: Context): Boolean =
            ((context.resources.configuration.screenLayout) and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_XLARGE)

        /**
         * Puts a line-at-stop favourite button into its marked state; unmarkLinea is its exact
         * counterpart and the two must stay in step.
         */
        fun markLinea(
            activity: BaseActivity, imageButton: ImageButton,
            codParada: String = "", codLinea: String = ""
        ) {
            // From API 22 the icon comes from the current theme attribute; older versions use a
            // fixed drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                imageButton.setImageResource(
                    ThemeHelper.getInstance().getResourceFromAttr(
                        activity, activity.themeResId, R.attr.ThemeDrawableLineaFavoritaOn
                    )
                )
            } else {
                imageButton.setImageResource(R.drawable.va_favorito_on)
            }
            // The tag records the state so a click handler can decide whether to mark or unmark
            // next.
            imageButton.tag = "checked"
            // The stop code is substituted first, escaped so characters such as '$' are taken
            // literally, and then the line code into the result.
            val contentDesc = Regex("#codLinea#").replace(
                Regex("#codParada#").replace(
                    imageButton.context.getString(R.string.linea_marcada_como_favorita), Regex.escapeReplacement(codParada)
                ),
                codLinea
            )
            imageButton.contentDescription = contentDesc

            // The spoken action is "unmark" because the next press undoes the favourite.
            DialogHelper.getInstance().setAccessibilityLabel(
                imageButton, imageButton.context.getString(R.string.action_desmarcar)
            )
        }

        /**
         * Stop-only counterpart of markLinea, with the same tag, theme and accessibility rules.
         */
        fun markParada(
            activity: BaseActivity,
            imageButton: ImageButton,
            codParada: String
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                imageButton.setImageResource(
                    ThemeHelper.getInstance().getResourceFromAttr(
                        activity, activity.themeResId, R.attr.ThemeDrawableParadaFavoritaOn
                    )
                )
            } else {
                imageButton.setImageResource(R.drawable.va_marca_favorito_on)
            }
            imageButton.tag = "checked"
            val contentDesc = Regex("#codParada#").replace(
                imageButton.context.getString(R.string.parada_marcada_como_favorita), Regex.escapeReplacement(codParada)
            )
            imageButton.contentDescription = contentDesc

            DialogHelper.getInstance().setAccessibilityLabel(
                imageButton, imageButton.context.getString(R.string.action_desmarcar)
            )
        }

        /**
         * Joins user-facing line codes with '#', e.g. codes "1" and "C2" give "1#C2"; a null or
         * empty list gives "".
         */
        fun joinLineas(lines: List<Linea>?): String {
            var result = ""
            if (lines == null) return result
            val sb = StringBuilder()
            for (line in lines) {
                sb.append(line.userCodLinea).append('#')
            }
            result = sb.toString()
            // Drops the single trailing '#' appended by the loop.
            if ("" != result) result = result.substring(0, result.length - 1)
            return result
        }

        /**
         * Like joinLineas but skips entries whose codLinea equals the given line's; with a null
         * line nothing is skipped. The comparison uses codLinea while the output uses
         * userCodLinea, and every entry must carry a non-null linea.
         */
        fun joinLineasExcept(lines: List<ParadaLinea>?, line: Linea?): String {
            var result = ""
            if (lines == null) return result
            val sb = StringBuilder()
            for (lin in lines) {
                if (line == null || line.codLinea != lin.linea!!.codLinea) {
                    sb.append(lin.linea!!.userCodLinea).append('#')
                }
            }
            result = sb.toString()
            if ("" != result) result = result.substring(0, result.length - 1)
            return result
        }

        /**
         * Convert Pixel to DP
         */
        fun pxToDp(px: Int): Int {
            // Uses the system display density and truncates, e.g. 15 px at density 2.0 gives 7 dp.
            return (px / Resources.getSystem().displayMetrics.density).toInt()
        }

        /**
         * Looks the button up inside view and hides it through resetButton.
         */
        fun resetAvisoButtonById(
            view: View, activity: BaseActivity,
            buttonId: Int
        ) {
            resetAvisoButton(view.findViewById<ImageButton>(buttonId), activity)
        }

        fun resetAvisoButton(ibAviso: ImageButton, activity: BaseActivity) {
            resetButton(ibAviso, activity, false)
        }

        /**
         * Same lookup as resetAvisoButtonById, delegating to styleAvisoButton.
         */
        fun styleAvisoButtonById(
            view: View, activity: BaseActivity,
            buttonId: Int
        ) {
            styleAvisoButton(view.findViewById<ImageButton>(buttonId), activity)
        }

        fun styleAvisoButton(ibAviso: ImageButton, activity: BaseActivity) {
            // Passes styled as true; the button still ends hidden with no listener.
            resetButton(ibAviso, activity, true)
        }

        /**
         * Uses Java serialization, so the object and everything it references must be Serializable
         * or writeObject throws.
         */
        @Throws(IOException::class)
        fun serializeToBase64(`object`: Serializable): String {
            val baos = ByteArrayOutputStream()
            val oos = ObjectOutputStream(baos)
            oos.writeObject(`object`)
            // Closing flushes buffered object data into baos before its bytes are read.
            oos.close()
            // DEFAULT flags wrap long output, so the text can contain line breaks.
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        }

        /**
         * Builds a compact key from weekday number (Sunday is 1) and 24-hour time in the default
         * time zone, e.g. a Tuesday at 08:05 gives "308:05".
         */
        fun formatDayAndTime(millis: Long): String {
            val calendar = GregorianCalendar.getInstance()
            calendar.timeInMillis = millis
            val day = calendar[Calendar.DAY_OF_WEEK]
            val time = timeFormat.format(calendar.time)

            return "$day$time"
        }

        /**
         * Returns true only when an adapter exists and is already on. When it is off, the system
         * enable prompt is started and false is returned; the user's answer arrives in the
         * activity's result callback under requestCode. With no adapter false is returned and
         * nothing is shown.
         */
        fun requestBluetoothEnable(context: Activity, requestCode: Int): Boolean {
            val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

            if (mBluetoothAdapter != null) {
                //si no esta habilitado pedimos permiso para encenderlo
                if (!mBluetoothAdapter.isEnabled) {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    context.startActivityForResult(enableBtIntent, requestCode)
                    return false
                }
                else return true
            }
            return false
        }

        /**
         * Scans every camera with the legacy Camera API and stops at the first back-facing one; a
         * device with no cameras gives false.
         */
        fun hasBackCamera(): Boolean {
            val numCameras = Camera.getNumberOfCameras()
            var result = false
            for (i in 0 until numCameras) {
                val info = Camera.CameraInfo()
                Camera.getCameraInfo(i, info)
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    result = true
                    break
                }
            }
            return result
        }

        fun isBluetoothEnabled(): Boolean {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // A device without Bluetooth has no default adapter and reports false.
            return bluetoothAdapter?.isEnabled ?: false
        }

        /**
         * Añade a cada lista de ParadaLinea la primera parada de la otra
         */
        fun mirrorFirstStops(listaParadasIda: ArrayList<ParadaLinea>, listaParadasVuelta: ArrayList<ParadaLinea>) {
            // Snapshot taken before ida is modified: if ida starts empty and vuelta is [B1], ida
            // becomes [B1] and vuelta must still receive nothing rather than its own first stop.
            val paradasIdaOriginales = listaParadasIda.toList()
            addFirstStop(listaParadasIda, listaParadasVuelta)
            // With ida [A1, A2] and vuelta [B1, B2], ida ends as [A1, A2, B1] and vuelta as [B1,
            // B2, A1].
            addFirstStop(listaParadasVuelta, paradasIdaOriginales)
        }

        /**
         * Appends the first element of listaAux; a null list or a null or empty source leaves
         * lista unchanged.
         */
        private fun addFirstStop(lista: ArrayList<ParadaLinea>?, listaAux: List<ParadaLinea>?) {
            if (lista != null && listaAux != null && !listaAux.isEmpty()) {
                lista.add(listaAux[0])
            }
        }


        /**
         * Passes mainStyle false, so the white sub-menu icons are used and the darkBackground
         * value of true has no effect on them.
         */
        fun bindAvisosButton(
            view: View, activity: BaseActivity,
            buttonId: Int, avisos: List<Aviso>, listener: View.OnClickListener, porLinea: Boolean,
            nombreEntidad: String
        ) {
            bindAvisosButtonInternal(view, activity, buttonId, avisos, listener, false,
                porLinea, nombreEntidad, true)
        }

        /**
         * Passes mainStyle true, so darkBackground picks between the dark-background and regular
         * read or unread theme icons.
         */
        fun bindAvisosButtonDarkBackground(
            view: View, activity: BaseActivity,
            buttonId: Int, avisos: List<Aviso>, listener: View.OnClickListener, porLinea: Boolean,
            nombreEntidad: String, darkBackground: Boolean
        ) {
            bindAvisosButtonInternal(view, activity, buttonId, avisos, listener, true,
                porLinea, nombreEntidad, darkBackground)
        }

        /**
         * Reverses markLinea: off icon, tag "unchecked", the unmarked description with the same
         * substitutions, and "mark" as the spoken action.
         */
        fun unmarkLinea(
            activity: BaseActivity,
            imageButton: ImageButton,
            codParada: String = "",
            codLinea: String = ""
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                imageButton.setImageResource(
                    ThemeHelper.getInstance().getResourceFromAttr(
                        activity, activity.themeResId, R.attr.ThemeDrawableLineaFavoritaOff
                    )
                )
            } else {
                imageButton.setImageResource(R.drawable.va_favorito_off)
            }
            imageButton.tag = "unchecked"

            val contentDesc = Regex("#codLinea#").replace(
                Regex("#codParada#").replace(
                    imageButton.context.getString(R.string.linea_desmarcada_como_favorita), Regex.escapeReplacement(codParada)
                ),
                codLinea
            )
            imageButton.contentDescription = contentDesc

            DialogHelper.getInstance().setAccessibilityLabel(
                imageButton, imageButton.context.getString(R.string.action_marcar)
            )
        }

        /**
         * Reverses markParada with the same icon, tag and accessibility rules as unmarkLinea.
         */
        fun unmarkParada(
            activity: BaseActivity,
            imageButton: ImageButton,
            codParada: String
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                imageButton.setImageResource(
                    ThemeHelper.getInstance().getResourceFromAttr(
                        activity, activity.themeResId, R.attr.ThemeDrawableParadaFavoritaOff
                    )
                )
            } else {
                imageButton.setImageResource(R.drawable.va_marca_favorito_off)
            }
            imageButton.tag = "unchecked"
            val contentDesc = Regex("#codParada#").replace(
                imageButton.context.getString(R.string.parada_desmarcada_como_favorita), Regex.escapeReplacement(codParada)
            )
            imageButton.contentDescription = contentDesc

            DialogHelper.getInstance().setAccessibilityLabel(
                imageButton, imageButton.context.getString(R.string.action_marcar)
            )
        }

        /**
         * Haversine great-circle distance on a sphere of radius 6371 km; one degree of latitude
         * along a meridian gives about 111.19 km.
         */
        fun distanceKm(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double
        ): Double {
            val earthRadius = 6371.0 //kilometers
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lon2 - lon1)
            val a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLng / 2) * Math.sin(
                    dLng / 2
                ) * Math.cos(Math.toRadians(lat1)) * Math.cos(
                    Math.toRadians(lat2)
                )
            // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians, which the
            // radius scales to kilometres.
            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
            return earthRadius * c
        }

        /**
         * Convert DP to Pixel
         */
        fun dpToPx(dp: Int): Int {
            // Multiplies by the system density and truncates, e.g. 3 dp at density 1.5 gives 4 px.
            return (dp *
                    Resources.getSystem().displayMetrics.density).toInt()
        }

        fun areEqual(a: Any?, b: Any): Boolean {
            // Identity first, then equals; a null a never equals b because b is non-nullable.
            return a === b || a != null && a == b
        }

        fun formatDate(format: String, cal: Calendar): String {
            // A new formatter each call, using the default locale and default time zone rather
            // than the calendar's own zone.
            return SimpleDateFormat(format).format(cal.time)
        }

        /**
         * Below 1000 the value is rounded to whole metres, so 999.6 prints as "1.000 m."; from
         * 1000 it is shown in kilometres, e.g. 1500 gives "1,5 km.".
         */
        fun formatDistance(distance: Float): String {
            val sb = StringBuilder()
            if (distance < 1000) {
                sb.append(numberFormat.format(Math.round(distance)))
                    .append(" m.")
            } else {
                val result = distance.toDouble() / 1000
                sb.append(numberFormat.format(result)).append(" km.")
            }
            return sb.toString()
        }

        /**
         * Returns "" for null and also when formatting throws, so callers never see an exception.
         */
        fun formatNumber(number: Float?): String {
            var result = ""
            if (number != null) {
                try {
                    result = numberFormat.format(number)
                } catch (e: Exception) {
                }
            }
            return result
        }

        /**
         * Null view or list leaves the view untouched. An empty list clears the text and makes the
         * view INVISIBLE, which keeps its layout space.
         */
        fun setLineasFromString(view: TextView?, list: String?) {
            if (list == null || view == null) return
            view.text = ""
            if (list.isEmpty()) {
                view.visibility = View.INVISIBLE
                return
            } else {
                view.visibility = View.VISIBLE
            }
            val resources = view.resources
            // Splitting "1#5#C2" gives "1", "5" and "C2"; empty pieces at the end, as from "1#",
            // are dropped.
            val lineas = Regex("#").split(list, 0).dropLastWhile { it.isEmpty() }
            view.text = formatLineas(resources, lineas.toTypedArray())
        }

        /**
         * Array counterpart of setLineasFromString with the same null, empty and visibility rules.
         */
        fun setLineasTextArray(view: TextView?, lista: Array<String>?) {
            if (lista == null || view == null) return
            view.text = ""
            if (lista.size <= 0) {
                view.visibility = View.INVISIBLE
                return
            } else view.visibility = View.VISIBLE
            val resources = view.resources
            view.text = formatLineas(resources, lista)
        }

        fun isDateBetween(fechaInicio: Date, fechaFin: Date, fecha: Date): Boolean {
            // Inclusive at both ends: a date equal to fechaInicio or fechaFin counts as between.
            return !(fecha.before(fechaInicio) || fecha.after(fechaFin))
        }


        /**
         * Obtenemos las paradas de ida y vuelta separadas por línea
         */
        fun getParadasIda(dataService: TransitRepository, codigo: Long): List<ParadaLinea>? {
            // Passes 1 as the second argument where getParadasVuelta passes 2. A SQLException is
            // printed and turned into null, so callers can tell failure from an empty list.
            return try {
                dataService.findParadaLineas(codigo, 1)
            } catch (e: SQLException) {
                e.printStackTrace()
                null
            }
        }

        fun getParadasVuelta(
            dataService: TransitRepository,
            codigo: Long
        ): List<ParadaLinea>? {
            return try {
                dataService.findParadaLineas(codigo, 2)
            } catch (e: SQLException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Flags 0 request only basic package data; a missing package yields null after the trace
         * is printed.
         */
        fun getPackageInfo2(context: Context): PackageInfo? {
            var pInfo: PackageInfo? = null
            try {
                pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return pInfo
        }

        fun getResourceId(resName: String, resType: String, ctx: Context): Int {
            // getIdentifier returns 0 when no resource matches, which is turned into an exception
            // instead of being returned.
            val ResourceId = ctx.resources.getIdentifier(resName, resType, ctx.applicationInfo.packageName)
            if (ResourceId == 0) {
                throw IllegalArgumentException("No resource string found with name $resName")
            } else {
                return ResourceId
            }
        }

        /**
         * Formatea un array de lineas en un unico String
         */
        private fun formatLineas(resources: Resources, ss: Array<String>): String {
            // One line uses the single-line pattern; otherwise all but the last are joined with ",
            // " and the last fills the second argument, e.g. "1", "5", "C2" give "1, 5" and "C2".
            return if (ss.size == 1) {
                String.format(resources.getString(R.string.lineaParada), ss[0])
            } else {
                val sb = StringBuilder()
                for (i in 0 until ss.size - 1) {
                    sb.append(ss[i])
                    if (i < ss.size - 2) {
                        sb.append(", ")
                    }
                }
                String.format(
                    resources.getString(R.string.lineasParada), sb.toString(),
                    ss[ss.size - 1]
                )
            }
        }

        @Throws(NoSuchAlgorithmException::class, IOException::class)
        fun sha256Hex(value: String): String {
            // The string is encoded as UTF-8 before hashing.
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
            return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
        }

        /**
         * Private methods
         * ..............................................
         */

        private fun resetButton(
            button: ImageButton?,
            baseActivity: BaseActivity,
            styled: Boolean
        ) {
            // A null button is ignored. Otherwise it is hidden with GONE, made unfocusable and its
            // listener removed, so a stale handler cannot fire on a reused view.
            if (button != null) {
                button.isFocusable = false
                button.isFocusableInTouchMode = false
                button.visibility = View.GONE
                button.setOnClickListener(null)
            }
        }

        private fun bindAvisosButtonInternal(
            parent: View, baseActivity: BaseActivity,
            buttonId: Int, avisos: List<Aviso>?, listener: View.OnClickListener?, mainStyle: Boolean,
            porLinea: Boolean, nombreEntidad: String, darkBackground: Boolean
        ) {
            // Unread defaults; the main-style unread path keeps them, while other paths overwrite
            // them.
            var drawableId = R.drawable.va_aviso_no_leido
            var attr = R.attr.ThemeDrawableNoticesUnread
            val button = parent.findViewById<View>(buttonId) as ImageButton?
            if (button != null) {
                // Resetting first means a null or empty notice list leaves the button hidden.
                resetButton(button, baseActivity, mainStyle)
                if (avisos != null && avisos.size > 0) {
                    button.setOnClickListener(listener)
                    var numAvisosPtes = 0
                    for (aviso in avisos) {
                        // Only notices not yet accepted count as pending; the count drives both
                        // the icon and the spoken text.
                        if (!aviso.isAceptadoFlag) {
                            ++numAvisosPtes
                        }
                    }
                    if (mainStyle) {
                        if (numAvisosPtes > 0) {
                            attr = if (darkBackground) {
                                R.attr.ThemeDrawableNoticesDarkBackgroundUnread
                            } else {
                                R.attr.ThemeDrawableNoticesUnread
                            }
                        } else {
                            drawableId = R.drawable.va_aviso_leido
                            attr = if (darkBackground) {
                                R.attr.ThemeDrawableNoticesDarkBackgroundRead
                            } else {
                                R.attr.ThemeDrawableNoticesRead
                            }
                        }
                    } else {
                        if (numAvisosPtes > 0) {
                            drawableId = R.drawable.va_aviso_solido_blanco
                            attr = R.attr.ThemeDrawableNoticesSubMenuUnRead
                        } else {
                            drawableId = R.drawable.va_aviso_borde_blanco
                            attr = R.attr.ThemeDrawableNoticesSubMenuRead
                        }
                    }
                    // API 22 and up resolve the icon through the theme attribute; older versions
                    // use drawableId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        button.setImageResource(ThemeHelper.getInstance().getResourceFromAttr(baseActivity,
                            baseActivity.themeResId, attr))
                    } else {
                        button.setImageResource(drawableId)
                    }
                    button.visibility = View.VISIBLE
                    // Picks a description per line or per stop for zero, one or many pending
                    // notices, e.g. three pending on a line use boton_avisos_pdtes_linea with
                    // #numAvisos# replaced by "3".
                    val contDes: String =
                        if (porLinea) {
                            if (numAvisosPtes == 0) {
                                baseActivity
                                    .getString(R.string.boton_avisos_linea).replace("#nomLinea#", nombreEntidad)
                            } else if (numAvisosPtes == 1) {
                                baseActivity.getString(R.string.boton_aviso_pdte_linea)
                                    .replace("#nomLinea#", nombreEntidad)
                            } else {
                                baseActivity.getString(R.string.boton_avisos_pdtes_linea)
                                    .replace("#nomLinea#", nombreEntidad)
                                    .replace("#numAvisos#", numAvisosPtes.toString())
                            }
                        } else {
                            if (numAvisosPtes == 0) {
                                baseActivity.getString(R.string.boton_avisos_parada)
                                    .replace("#codParada#", nombreEntidad)
                            } else if (numAvisosPtes == 1) {
                                baseActivity.getString(R.string.boton_aviso_pdte_parada)
                                    .replace("#codParada#", nombreEntidad)
                            } else {
                                baseActivity.getString(R.string.boton_avisos_pdtes_parada)
                                    .replace("#codParada#", nombreEntidad)
                                    .replace("#numAvisos#", numAvisosPtes.toString())
                            }
                        }
                    // Lowercased with the default locale before being read aloud.
                    button.contentDescription = contDes.lowercase(Locale.getDefault())
                    DialogHelper.getInstance().setAccessibilityLabel(
                        button,
                        baseActivity.getString(R.string.action_consultar)
                    )
                }
            }
        }
    }
}
