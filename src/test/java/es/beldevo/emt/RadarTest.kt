package es.beldevo.emt

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.camera.CameraPreview
import es.beldevo.emt.activities.InformacionParadaActivity
import es.beldevo.emt.activities.RadarActivity
import markers.MarkerRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The radar (RadarActivity), opened from the home's Radar button: the stops around the user drawn
 * over the camera's picture where they lie as the phone turns; a tap on a label opens that stop.
 * Robolectric's camera, sensors and location manager play the phone's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarTest {

    companion object {
        @BeforeClass @JvmStatic fun server() { AppDriver.startServer() }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Draws the radar's screen and returns the codes of the stops whose labels are shown. */
    private fun drawn(radar: View): Set<String?> {
        radar.draw(Canvas(Bitmap.createBitmap(radar.width, radar.height, Bitmap.Config.ARGB_8888)))
        return MarkerRepository.getMarkers().filter { it.isVisible && it.isInRadar }.map { it.name }.toSet()
    }

    @Test
    fun drawsTheStopsWhereTheyLieAndATappedLabelOpensItsStop() {
        AppDriver.phone()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val driver = AppDriver().start(4000)

        driver.tap("homeRadar").allow()
        assertTrue(driver.screen(), driver.activity is RadarActivity)

        // the user near the Alameda; the stops within the search box around them
        AppDriver.position(36.71787, -4.42262)
        driver.waitFor(300)
        assertEquals(setOf("101", "102", "103", "154", "155", "156", "302", "352", "303", "353"), MarkerRepository.getMarkers().map { it.name }.toSet())

        val radar = views(driver.activity.window.decorView).first { it.javaClass.name == "app.ar.RadarView" }
        driver.face(0.0) // north: the stops up the Alameda, not those by the station (south-west) nor the sea front (east)
        var shown = drawn(radar)
        assertTrue(shown.toString(), shown.contains("156"))
        assertTrue(shown.toString(), "302" !in shown && "303" !in shown && "101" !in shown)
        assertTrue(MarkerRepository.getAzimuth().let { it < 3f || it > 357f })
        // the camera's picture: the preview opened the back camera once its surface was there
        val camera = CameraPreview::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(null) as Camera
        assertTrue(shadowOf(camera).isPreviewing)

        driver.face(240.0) // south-west: the station's stops
        shown = drawn(radar)
        assertEquals(setOf("302", "352"), shown)

        // a tap beside the labels only reloads them; a tap on a label opens its stop
        tap(radar, 2f, 2f)
        assertTrue(driver.activity is RadarActivity)
        assertEquals(setOf("302", "352"), drawn(radar))
        val marker = MarkerRepository.getMarkers().first { it.name == "302" }
        val spot = (0 until radar.width step 2).flatMap { x -> (0 until radar.height step 2).map { y -> x.toFloat() to y.toFloat() } }
            .first { marker.isOnLabel(it.first, it.second) }
        tap(radar, spot.first, spot.second)
        driver.waitFor(500)
        assertTrue(driver.screen(), driver.activity is InformacionParadaActivity)
        assertTrue(driver.screen(), driver.texts().any { it.contains("Avenida de la Estación") })
    }

    @Test
    fun aStopsRadarShowsItAtTheUsersHeightAlsoAfterAReload() {
        AppDriver.phone()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val driver = AppDriver().start(4000)
        // the home reads the position once allowed: 60 m above sea level, 60 m south of the Alameda Central stop (156)
        AppDriver.position(36.71787, -4.42262, 60.0)
        driver.allow().submit("searchView", "156")
        driver.tap("ibMasOpciones").tap("Ver la parada en el mapa").waitFor(1000).tap("ivRadar")
        assertTrue(driver.screen(), driver.activity is RadarActivity)

        val radar = views(driver.activity.window.decorView).first { it.javaClass.name == "app.ar.RadarView" }
        driver.face(345.0)
        assertEquals(setOf("156"), drawn(radar))
        tap(radar, 2f, 2f)
        assertEquals(setOf("156"), drawn(radar))
    }

    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }
}
