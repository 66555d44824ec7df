/*
 * Builds the settings screen from PreferencesStore values and writes changes straight back: a
 * single-choice list of contrast levels, a Holy Week notifications block with Bluetooth and
 * permission prompts, a switch for showing expired ticket QR codes, and a seek bar for a
 * visibility time in minutes. Choosing a contrast stores it and relaunches this activity with a
 * themeIndex extra. That extra makes the new instance not top-level, so Up and Back then go to
 * MainActivity instead of popping the stack. The Holy Week block is wired in onCreate only when
 * its preference is on. After that, onResume and the Bluetooth request result call
 * refreshPermissionViews to sync the switch and show or hide the prompts.
 * VisibilityMinutesListener drives the minutes label and saves the seek bar value.
 */
package es.beldevo.emt.activities

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import app.core.AnalyticsTracker
import app.core.NotificationHelper
import app.core.PreferencesStore
import app.dialogs.ThemeHelper
import app.ui.getBluetoothAdapter
import app.ui.hasBluetoothScanPermission
import app.ui.isBluetoothEnabled

import es.beldevo.emt.R
import es.beldevo.emt.service.beacons.BeaconReceiver

/**
 * Activity donde se definen qué ajustes son posibles desde el interior de la aplicación
 * Se puede cambiar: - Semana Santa sí/no
 *
 */
class AjustesActivity : BaseActivity() {
    /**
     * Holy Week notifications switch. It is assigned only when that block is shown, and
     * refreshPermissionViews looks it up again.
     */
    private var switchNotificaciones: SwitchCompat? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * True unless the activity was started with a themeIndex extra other than -1. It decides
     * whether Up and Back act normally or jump to MainActivity.
     */
    private var isTopLevel = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to the stored contrast, and a themeIndex extra overrides it. For example, after
        // choosing row 2 the relaunch arrives with themeIndex 2 and that row is checked. An intent
        // with extras but no themeIndex key yields -1, which leaves isTopLevel true.
        var themeIndex: Int = PreferencesStore.getInstance(this).contrast
        val extras: Bundle? = intent.extras
        if (extras != null) {
            themeIndex = extras.getInt("themeIndex", -1)
            if (themeIndex != -1) {
                isTopLevel = false
            }
        }
        setContentView(R.layout.ajustes_activity)
        setTitleResource(R.string.ajustes)
        val listView = findViewById<ListView>(android.R.id.list)
        if (listView != null) {
            // Single choice mode lets setItemChecked mark exactly one contrast row with the
            // adapter's check mark.
            listView.choiceMode = ListView.CHOICE_MODE_SINGLE
            val themeArray = resources.getStringArray(R.array.constrastes)
            listView.adapter = ThemeAdapter(this, android.R.layout.simple_list_item_single_choice, themeArray)
            listView.setItemChecked(themeIndex, true)
            // Stores the clicked position as the contrast, reports it, then replaces this instance
            // with a new one carrying that position. It finishes first, and passing 0, 0 makes the
            // swap show no transition.
            listView.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                PreferencesStore.getInstance(this).contrast = position
                AnalyticsTracker.getInstance().trackContrastLevel(this, PreferencesStore.getInstance(this).contrast)
                val i = Intent(this, AjustesActivity::class.java)
                i.putExtra("themeIndex", position)
                finish()
                startActivity(i)
                overridePendingTransition(0, 0)
            }
        }

        val llNotificacionesSemanaSanta = findViewById<LinearLayout>(R.id.linearNotificacionesSemanaSanta)
        val holyWeekSettingsShow: Boolean = PreferencesStore.getInstance(this).isHolyWeekSettingsShown
        // The Holy Week block, including the Bluetooth and permission buttons, gets its listeners
        // only when this preference is set. Otherwise the block is hidden and its views get no
        // listeners.
        if (holyWeekSettingsShow) {
            llNotificacionesSemanaSanta.visibility = View.VISIBLE
            switchNotificaciones = findViewById<SwitchCompat>(R.id.switchNotificacionesSemanaSanta)
            // Saves the choice and tells BeaconReceiver to start or close its alarm. Turning it
            // off also clears all posted notifications before the close broadcast is sent.
            switchNotificaciones!!.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                PreferencesStore.getInstance(applicationContext).setHolyWeekNotificationsEnabled(isChecked)
                val i = Intent(this, BeaconReceiver::class.java)
                if (!isChecked) {
                    NotificationHelper.Companion.getInstance().clearAllNotifications()
                    i.action = "es.emt.receiver.alarmmanager.close"
                } else {
                    i.action = "es.emt.receiver.alarmmanager.start"
                }
                sendBroadcast(i)
            }

            val btnBluetooth = findViewById<Button>(R.id.btnBluetooth)
            val btnPermission = findViewById<Button>(R.id.btnPermission)

            // Asks the system to turn Bluetooth on. Request code 1234 is matched in
            // onActivityResult to refresh the prompts with the new state.
            btnBluetooth.setOnClickListener { view: View? -> startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1234) }
            // Opens this package's system app-details page so the user can grant permissions.
            // onResume refreshes the prompts when the user comes back.
            btnPermission.setOnClickListener { view: View? ->
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", "es.beldevo.emt", null)
                startActivity(intent)
            }
        } else {
            llNotificacionesSemanaSanta.visibility = View.GONE
        }

        // 1. Inicialización de Toggle (Switch)
        val switchMostrarCaducados = findViewById<SwitchCompat>(R.id.switchMostrarTicketsCaducados)
        // The stored value is shown first, and the listener then writes every change straight
        // back.
        switchMostrarCaducados.isChecked = PreferencesStore.getInstance(applicationContext).isTicketQrShowExpired
        switchMostrarCaducados.setOnCheckedChangeListener { buttonView, isChecked ->
            PreferencesStore.getInstance(applicationContext).setTicketQrShowExpired(isChecked)
        }

        val tvMinutos = findViewById<TextView>(R.id.txtVisibilidadTrono)
        val barraTiempo = findViewById<SeekBar>(R.id.seekBarVisibilidadTrono)
        tvMinutos.text =
            PreferencesStore.getInstance(applicationContext).visibilityTime.toString() + " " + getString(
                R.string.minutos
            )

        // Progress is set before the listener is attached, so this initial value does not trigger
        // a save.
        barraTiempo.progress = PreferencesStore.getInstance(applicationContext).visibilityTime
        barraTiempo.setOnSeekBarChangeListener(VisibilityMinutesListener(tvMinutos, this))

        bluetoothAdapter = getBluetoothAdapter(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_activity_home, menu)
        // Menu theming runs only on API 22 and above, the same limit the adapter's tinting uses.
        if (Build.VERSION.SDK_INT >= 22) {
            ThemeHelper.Companion.getInstance().applyMenuTheme(this, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val action = menuItem.getItemId()

        // Up from a relaunched instance returns to MainActivity with CLEAR_TOP, not to the
        // settings instance it replaced. Other items, and Up from a top-level instance, go to the
        // base class.
        if (action == android.R.id.home && !isTopLevel) {
            val i = Intent(this, MainActivity::class.java)
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            finish()
            startActivity(i)
            overridePendingTransition(0, 0)
        } else {
            return super.onOptionsItemSelected(menuItem)
        }
        return false
    }

    /**
     * Single-choice adapter for the contrast names. Colours are resolved once in init and applied
     * to each row in getView.
     */
    class ThemeAdapter(ajustesActivity: AjustesActivity, resource: Int, objects: Array<String>) :
        ArrayAdapter<String?>(ajustesActivity, resource, 0, listOf<String?>(*objects)) {
        /**
         * Check mark tint: light grey when unchecked and the theme's home blue when checked. It
         * stays null below API 22.
         */
        private var checkTintList: ColorStateList? = null
        private var textColor = 0

        init {
            if (Build.VERSION.SDK_INT >= 22) {
                textColor =
                    ThemeHelper.Companion.getInstance()
                        .getThemeColor(ajustesActivity, ajustesActivity.themeResId, R.attr.ThemeColorAzulHome)

                var states = arrayOf<IntArray?>(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_checked)
                )
                var colors = intArrayOf(
                    ContextCompat.getColor(ajustesActivity, R.color._ColorGrisClaro),
                    textColor
                )
                checkTintList = ColorStateList(states, colors)
            } else {
                textColor = ContextCompat.getColor(ajustesActivity, R.color._ColorAzul)
            }
        }

        /**
         * Reuses the standard row from ArrayAdapter and only recolours its CheckedTextView, on API
         * 22 and above. Rows without that view are returned unchanged.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getView(position, convertView, parent)
            if (Build.VERSION.SDK_INT >= 22) {
                val checkedTextView = v.findViewById<CheckedTextView?>(android.R.id.text1)
                if (checkedTextView != null) {
                    checkedTextView.setTextColor(textColor)
                    if (checkTintList != null) {
                        checkedTextView.setCheckMarkTintList(checkTintList)
                    }
                }
            }
            return v
        }
    }

    protected override fun onResume() {
        super.onResume()
        // The switch and Bluetooth views matter only when the Holy Week block is shown, so the
        // refresh runs only then. This includes coming back from the app-details settings page.
        if (PreferencesStore.getInstance(this).isHolyWeekSettingsShown) {
            refreshPermissionViews()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1234) {
            refreshPermissionViews()
        }
    }

    /**
     * Syncs the switch with the stored flag and shows each Bluetooth or permission prompt only
     * while its condition is unmet.
     */
    private fun refreshPermissionViews() {
        switchNotificaciones = findViewById<SwitchCompat>(R.id.switchNotificacionesSemanaSanta)
        // setChecked notifies the listener set in onCreate when the value actually changes, which
        // resends the start or close broadcast.
        switchNotificaciones!!.setChecked(
            PreferencesStore.getInstance(applicationContext).isHolyWeekNotificationsEnabled
        )
        val tvBluetooth = findViewById<TextView>(R.id.tvBluetooth)
        val tvPermission = findViewById<TextView>(R.id.tvPermission)
        val btnBluetooth = findViewById<Button>(R.id.btnBluetooth)
        val btnPermission = findViewById<Button>(R.id.btnPermission)

        // Before Android 12 only the Bluetooth on/off state is checked, and the permission prompt
        // keeps its layout visibility. From Android 12 on, the scan permission is checked too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (!isBluetoothEnabled(this)) {
                tvBluetooth.visibility = View.VISIBLE
                btnBluetooth.visibility = View.VISIBLE
            } else {
                tvBluetooth.visibility = View.GONE
                btnBluetooth.visibility = View.GONE
            }
        } else {
            if (!isBluetoothEnabled(this)) {
                tvBluetooth.visibility = View.VISIBLE
                val isPermisionsBluetoothOK = hasBluetoothScanPermission(this)
                // The enable button appears only once the scan permission is granted. Without the
                // permission, the button keeps whatever visibility it already had.
                if (isPermisionsBluetoothOK) btnBluetooth.visibility = View.VISIBLE
            } else {
                tvBluetooth.visibility = View.GONE
                btnBluetooth.visibility = View.GONE
            }
            if (!hasBluetoothScanPermission(this)) {
                tvPermission.visibility = View.VISIBLE
                btnPermission.visibility = View.VISIBLE
            } else {
                tvPermission.visibility = View.GONE
                btnPermission.visibility = View.GONE
            }
        }
    }

    /**
     * Mirrors the Up handling: a relaunched instance goes back to MainActivity instead of
     * finishing into the stack.
     */
    override fun onBackPressed() {
        if (isTopLevel) {
            super.onBackPressed()
        } else {
            val i = Intent(this, MainActivity::class.java)
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            finish()
            startActivity(i)
            overridePendingTransition(0, 0)
        }
    }

    companion object {
        private val className: String = AjustesActivity::class.java.getName()
    }
}
