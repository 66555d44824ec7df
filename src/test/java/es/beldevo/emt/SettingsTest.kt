package es.beldevo.emt

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothAdapter
import android.provider.Settings
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.core.PreferencesStore
import es.beldevo.emt.activities.AjustesActivity
import es.beldevo.emt.activities.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings (AjustesActivity), opened from the home toolbar's menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferencesStore.getInstance(app)

    private fun openSettings(): AppDriver {
        val driver = AppDriver().start(4000)
        // Inside the Holy Week the app's own check turns the block on; the run is outside it.
        prefs.setHolyWeekSettingsShown(true)
        prefs.visibilityTime = 7
        driver.tap("rightOption").tap("Ajustes")
        assertTrue(driver.screen(), driver.activity is AjustesActivity)
        return driver
    }

    @Test
    fun showsTheStoredValuesAndStoresEachChange() {
        val driver = openSettings()
        val list = driver.activity.findViewById<ListView>(android.R.id.list)
        assertEquals(1, list.checkedItemPosition) // a new install starts in high contrast
        val expired = driver.find("switchMostrarTicketsCaducados") as SwitchCompat
        assertTrue(expired.isChecked)
        assertEquals("7 minutos", (driver.find("txtVisibilidadTrono") as TextView).text.toString())
        val bar = driver.find("seekBarVisibilidadTrono") as SeekBar
        assertEquals(7, bar.progress)

        // the minutes bar: the label follows the drag, the value is stored when it ends
        bar.progress = 25
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals("25 minutos", (driver.find("txtVisibilidadTrono") as TextView).text.toString())
        assertEquals(25, prefs.visibilityTime)

        driver.tap("switchMostrarTicketsCaducados")
        assertFalse(prefs.isTicketQrShowExpired)

        // the Holy Week block: the switch stores its value, Bluetooth off and no scan permission are offered
        val holyWeek = driver.find("switchNotificacionesSemanaSanta") as SwitchCompat
        assertFalse(holyWeek.isChecked)
        holyWeek.performClick()
        assertTrue(prefs.isHolyWeekNotificationsEnabled)
        assertTrue(driver.find("tvBluetooth")!!.isShown)
        driver.find("btnPermission")!!.performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:es.beldevo.emt", settings.dataString)

        // with the scan permission granted and Bluetooth turned on from its button, both rows go
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        driver.find("btnBluetooth")!!.performClick()
        val enable = shadowOf(app).nextStartedActivity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.action)
        @Suppress("DEPRECATION") app.getSystemService(BluetoothManager::class.java).adapter.enable()
        shadowOf(driver.activity).receiveResult(enable, Activity.RESULT_OK, null)
        assertFalse(driver.find("tvBluetooth")?.isShown ?: false)
        assertFalse(driver.find("tvPermission")?.isShown ?: false)

        // the contrast: stored, and the screen comes back in that theme with the row checked
        list.performItemClick(list.getChildAt(2), 2, 2)
        driver.waitFor(500)
        assertEquals(2, prefs.contrast)
        val relaunched = driver.activity as BaseActivity
        assertTrue(relaunched is AjustesActivity && relaunched !== list.context)
        assertEquals(R.style.AppTheme_MuyAltoContraste, relaunched.themeResId)
        assertEquals(2, driver.activity.findViewById<ListView>(android.R.id.list).checkedItemPosition)
    }
}
