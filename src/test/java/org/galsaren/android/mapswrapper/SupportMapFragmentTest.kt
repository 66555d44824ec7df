/*
 * Checks the maps wrapper's SupportMapFragment on a bare FragmentActivity. With
 * ServiceAvailability initialised, the fragment places Google's map fragment as its child and
 * hands a MapWrapper to getMapAsync2. Through that wrapper, markers come back to the info window
 * adapter as the same MarkerWrapper objects addMarker returned. Camera moves report their resting
 * position to the idle listener as a CameraPositionWrapper.
 */
package org.galsaren.android.mapswrapper

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.connection.ServiceAvailability
import app.map2.CameraPositionWrapper
import app.map2.MarkerOptionsWrapper
import app.map2.MarkerWrapper
import maps.wrapper.CameraFactory
import maps.wrapper.MapContainerRes
import maps.wrapper.MapReadyCallback
import maps.wrapper.MapWrapper
import org.galsaren.android.mapswrapper.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// the wrapper needs no more of the app than its resources: a plain Application hosts it
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportMapFragmentTest {

    @Test
    fun googleMapComesUpAndKeepsWhatTheWrapperPutsOnIt() {
        // setup drives the activity to the resumed state, so the fragment transaction below can
        // commit at once.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // the stand-ins answer: Google's services present, Huawei's absent
        ServiceAvailability.init(activity)

        val fragment = SupportMapFragment()
        // commitNow attaches the fragment synchronously, so getMapAsync2 is called on a fragment
        // that is already added.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        var map: MapWrapper? = null
        fragment.getMapAsync2(object : MapReadyCallback {
            override fun onMapReady(ready: MapWrapper?) {
                map = ready
            }
        })
        // The ready callback is posted to the main looper; idling it runs that work, so map is set
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(fragment.childFragmentManager.findFragmentById(MapContainerRes.mapContainer)
                is com.google.android.gms.maps.SupportMapFragment)
        assertNotNull(map)

        // a marker added through the wrapper comes back, as the same wrapper, to its info window
        val shown = ArrayList<MarkerWrapper>()
        map!!.setInfoWindowAdapter(object : MapWrapper.InfoWindowProvider {
            override fun getInfoContents(marker: MarkerWrapper): View {
                shown.add(marker)
                return TextView(activity).apply { text = marker.title }
            }

            // With getInfoWindow returning null, the map uses its default frame and asks
            // getInfoContents, which records the marker.
            override fun getInfoWindow(marker: MarkerWrapper): View? = null
        })
        val stop = LatLng(36.7213, -4.4214)
        val marker = map!!.addMarker(MarkerOptionsWrapper().position(stop).title("Alameda"))
        marker.showInfoWindow()
        // assertSame checks identity: the marker must reach the adapter as the very wrapper
        // addMarker returned, not as a new wrapper around the same Google marker.
        assertSame(marker, shown.single())
        assertEquals("Alameda", shown.single().title)

        // the camera goes where the wrapper sends it, and the idle listener hears where it rests
        var rest: CameraPositionWrapper? = null
        map!!.setOnCameraIdleListener(object : MapWrapper.OnCameraIdleListener {
            override fun onCameraIdle(position: CameraPositionWrapper) {
                rest = position
            }
        })
        map!!.moveCamera(CameraFactory.newLatLngZoom(stop, 15f))
        // Idling again runs the camera move and the idle callback it triggers.
        shadowOf(Looper.getMainLooper()).idle()
        // stop.google is the wrapper's LatLng converted to Google's type, compared with the target
        // Google reports for the resting camera.
        assertEquals(stop.google, rest!!.googlePosition!!.target)
        assertEquals(15f, rest!!.googlePosition!!.zoom, 0f)
    }
}
