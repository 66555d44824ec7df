package es.beldevo.emt

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.Instrumentation
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.RemoteMessage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import es.beldevo.emt.recharge.ShadowMifareCard
import es.beldevo.emt.service.firebase.EMTFirebaseMessagingService
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.CameraPreview
import me.dm7.barcodescanner.core.CameraWrapper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.server.StubServer
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlin.math.cos
import kotlin.math.sin

/**
 * Drives the app as a user would, under Robolectric: starts the launcher activity that the manifest
 * names (Robolectric has already created the manifest's Application), follows the activities and runs
 * the services it starts, taps views by id name or text, types, picks menu items, presses back and lets
 * the looper and the server replacement's answers run; plays the phone's part (permissions, position,
 * push messages, NFC card, Bluetooth beacon, camera, compass, speech recognizer). Used by the start
 * command (AppRun) and by the job tests.
 */
class AppDriver {

    private val stack = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private val surfaces = HashSet<SurfaceView>()

    /** What the app handed to other apps (a browser, the dialer, the maps app...), in order. */
    val others = ArrayList<Intent>()

    val activity: Activity get() = stack.last().get()

    /** Starts the launcher activity of the manifest and waits for what it starts. */
    fun start(waitMs: Long = 3000): AppDriver {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        // a phone always has an ANDROID_ID (the stop-on-demand requests send it); Robolectric's has none
        if (android.provider.Settings.Secure.getString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID) == null) {
            android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        }
        open(Intent(launch).setClassName(app, name))
        return waitFor(waitMs)
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }

    /**
     * Runs the main looper for up to [ms] of real time, its clock moving with it (so that delayed posts
     * run), so that background work and network answers land.
     */
    fun waitFor(ms: Long = 1000): AppDriver {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            follow()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        follow()
        return this
    }

    /** Opens the activities and runs the services that were started, and drops the finished ones. */
    @Suppress("UNCHECKED_CAST")
    private fun follow() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val next = shadowOf(app).nextStartedService ?: break
            val name = next.component?.takeIf { it.packageName == app.packageName }?.className ?: continue
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, next).create() }
                .withIntent(next).startCommand(0, 1)
        }
        while (true) {
            val stopped = shadowOf(app).nextStoppedService ?: break
            services.remove(stopped.component?.className)?.destroy()
        }
        services.entries.removeIf { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                println("asks for: " + next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString())
                continue
            }
            if (next.component?.packageName != app.packageName) {
                println("another app: ${next.action} ${next.dataString ?: ""}")
                others.add(next)
                continue
            }
            if (next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
                while (stack.size > 0 && stack.last().get().javaClass.name != next.component!!.className) {
                    stack.removeAt(stack.size - 1).pause().stop().destroy()
                }
                // as Android does: a singleTop target gets the intent; a standard one is finished and created anew
                val singleTop = next.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 ||
                    app.packageManager.getActivityInfo(next.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                if (stack.isNotEmpty() && singleTop) { stack.last().newIntent(next); continue }
                if (stack.isNotEmpty()) stack.removeAt(stack.size - 1).pause().stop().destroy()
            }
            open(next)
        }
        while (stack.size > 1 && stack.last().get().isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.last().resume()
        }
        val finished = stack.filter { it.get().isFinishing && it !== stack.last() }
        stack.removeAll(finished.toSet())
    }

    private fun roots(): List<View> {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        val decor = activity.window.decorView
        return if (dialog != null && dialog.isShowing) listOf(dialog.window!!.decorView, decor) else listOf(decor)
    }

    /**
     * The first visible view, in the shown dialog first, whose id name or text is [target]; among those
     * with that text, one that a finger can click (as a dialog's button that repeats its title) first.
     */
    fun find(target: String): View? {
        val id = activity.resources.getIdentifier(target, "id", activity.packageName)
        for (root in roots()) {
            if (id != 0) root.findViewById<View>(id)?.let { if (it.isShown) return it }
            val shown = views(root).filter { it is TextView && it.isShown && it.text.toString().equals(target, true) }
            (shown.firstOrNull { clicked(it) != null } ?: shown.firstOrNull())?.let { return it }
        }
        return null
    }

    /** What a finger on [view] clicks: the first clickable view from it up, or the row of a list that holds it. */
    private fun clicked(view: View): View? {
        var up: View? = view
        while (up != null && !up.isClickable && up.parent !is AdapterView<*>) up = up.parent as? View
        return up
    }

    /** Taps the view: the first clickable one from it up, or the row of a list (an item click) that holds it. */
    fun tap(target: String): AppDriver {
        val found = find(target) ?: error("no view '$target' on ${screen()}")
        val view = clicked(found)
        val list = view?.parent as? AdapterView<*>
        if (view != null && !view.isClickable && list != null) {
            val position = list.getPositionForView(view)
            list.performItemClick(view, position, list.getItemIdAtPosition(position))
        } else (view ?: found).performClick()
        return waitFor(500)
    }

    fun type(target: String, text: String): AppDriver {
        (find(target) as? EditText ?: error("no field '$target' on ${screen()}")).setText(text)
        return waitFor(100)
    }

    /** Types [text] into a search view or a field and submits it, as the keyboard's search/enter key does. */
    fun submit(target: String, text: String): AppDriver {
        when (val view = find(target)) {
            is androidx.appcompat.widget.SearchView -> view.setQuery(text, true)
            is android.widget.SearchView -> view.setQuery(text, true)
            is EditText -> { view.setText(text); view.onEditorAction(view.imeOptions and android.view.inputmethod.EditorInfo.IME_MASK_ACTION) }
            else -> error("no search view or field '$target' on ${screen()}")
        }
        return waitFor(500)
    }

    fun menu(idName: String): AppDriver {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        shadowOf(activity).clickMenuItem(id)
        return waitFor(500)
    }

    fun back(): AppDriver {
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) dialog.onBackPressed() else activity.onBackPressed()
        return waitFor(500)
    }

    /** Lets [ms] of the main looper's clock pass (the screens' delayed posts, the scan windows and polls). */
    fun later(ms: Long): AppDriver {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        return waitFor(800)
    }

    /** Answers Allow to the permission dialog that the shown screen asked for. */
    fun allow(): AppDriver {
        val request = shadowOf(activity).lastRequestedPermission ?: error("no permission asked on ${screen()}")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // as the system's dialog answers: the activity may then ask again
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, request.requestCode, answer)
        return waitFor(1000)
    }

    /** Sets the shown date picker to [date] and accepts it. */
    fun date(date: LocalDate): AppDriver {
        val picker = ShadowDialog.getLatestDialog() as? DatePickerDialog ?: error("no date picker on ${screen()}")
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return waitFor(1500)
    }

    /** The speech recognizer that the screen started hears [words]. */
    fun say(words: String): AppDriver {
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: error("no speech recognizer on ${screen()}")).triggerOnResults(results)
        return waitFor(300)
    }

    /** A message of the push service reaches the app. */
    fun push(title: String, body: String, url: String? = null): AppDriver {
        val bundle = Bundle()
        bundle.putString("gcm.notification.title", title)
        bundle.putString("gcm.notification.body", body)
        if (url != null) bundle.putString("urlEnviada", url)
        Robolectric.setupService(EMTFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
        return waitFor(500)
    }

    /** Holds [card] to the phone: the tag reaches the shown activity as NFC foreground dispatch delivers it. */
    fun card(card: ShadowMifareCard.Card, waitMs: Long = 3000): AppDriver {
        ShadowMifareCard.hold(card)
        val intent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag())
        Instrumentation().callActivityOnNewIntent(activity, intent)
        return waitFor(waitMs)
    }

    /** The phone's Bluetooth scan hears the iBeacon advertisement of bus [bus] (the buses' beacon UUID). */
    fun beacon(bus: Int): AppDriver {
        val record = byteArrayOf(0x02, 0x01, 0x06, 0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) +
            "B9407F30F5F8466EAFF925556B57FE6D".chunked(2).map { it.toInt(16).toByte() } +
            byteArrayOf(0x00, 0x01, (bus shr 8).toByte(), bus.toByte(), 0xC5.toByte())
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // the beacon advertises all the time: the next scan window hears it
        repeat(60) { if (shadowOf(adapter).leScanCallbacks.isEmpty()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
        val callbacks = shadowOf(adapter).leScanCallbacks
        check(callbacks.isNotEmpty()) { "no scan running on ${screen()}" }
        callbacks.forEach { it.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record) }
        return waitFor(300)
    }

    /** The open QR reader's camera sees a QR code of [text]. */
    fun scan(text: String): AppDriver {
        showSurfaces()
        val scanner = views(activity.window.decorView).first { it is BarcodeScannerView }
        val camera = (BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }.get(scanner) as CameraWrapper).mCamera
        val size = camera.parameters.previewSize
        val side = minOf(size.width, size.height)
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            frame[y * size.width + x] = if (x < side && y < side && code[x, y]) 0 else 255.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
        return waitFor(500)
    }

    /** Creates the surfaces of the screen's SurfaceViews (the camera previews), once each, as a phone's window does. */
    private fun showSurfaces() {
        for (view in views(activity.window.decorView).filterIsInstance<SurfaceView>().filter { surfaces.add(it) }) {
            val holder = shadowOf(view).fakeSurfaceHolder
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
            holder.emitSurfaceChanged(0, view.width, view.height)
            // (Robolectric's holder has no Surface, on which the QR library starts its preview on a change)
            (view as? CameraPreview)?.showCameraPreview()
        }
    }

    /**
     * The phone held sideways (its top to the left, as the radar asks), upright, the back camera (its
     * preview shown) looking towards the compass heading [degrees]: accelerometer and magnetometer events.
     */
    fun face(degrees: Double): AppDriver {
        showSurfaces()
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val h = Math.toRadians(degrees)
        // the field points north and down; in the device's axes: x up, y to the left, z backwards
        val field = floatArrayOf(-40f, (22 * sin(h)).toFloat(), (-22 * cos(h)).toFloat())
        repeat(40) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(9.81f, 0f, 0f)).build())
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), field).build())
        }
        return waitFor(300)
    }

    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** The texts a user sees: in the shown dialog, then on the screen. */
    fun texts(): List<String> = roots().flatMap { root ->
        views(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }.toList()
    }

    fun title(): String = ((activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title ?: "").toString()

    fun screen(): String = "${activity.javaClass.simpleName} \"${title()}\": ${texts().joinToString(" | ")}"

    /** Saves a PNG of the screen (and of the dialog shown over it). */
    fun png(file: File): File {
        file.parentFile?.mkdirs()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val d = dialog.window!!.decorView
            canvas.save()
            canvas.translate(((decor.width - d.width) / 2).toFloat(), ((decor.height - d.height) / 2).toFloat())
            d.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        /** Starts the server replacement and points the app's clients at it (before the Application starts). */
        fun startServer(): String = StubServer.start(0)

        /** The phone's parts: a back camera, the orientation sensors, NFC and Bluetooth, all on. */
        fun phone() {
            val app = RuntimeEnvironment.getApplication()
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
            val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
            ShadowNfcAdapter.setNfcHardwareExists(true)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        }

        /** The phone's position: the application's LocationManager, which the location stand-in reads. */
        fun position(latitude: Double, longitude: Double, altitude: Double = 0.0) {
            val here = Location(LocationManager.GPS_PROVIDER)
            here.latitude = latitude; here.longitude = longitude; here.altitude = altitude; here.accuracy = 5f
            here.time = System.currentTimeMillis(); here.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(here)
        }
    }
}
