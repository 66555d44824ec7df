/*
 * Plots each marker from MarkerRepository that falls inside the radar circle as a filled square,
 * on an area twice the radar radius wide. One SquareShape and one PlacedShape are created on first
 * use and then reconfigured for each later marker instead of being created anew.
 */
package app.canvas.shapes

import android.graphics.Canvas
import app.radar.RadarOverlay as RadarDrawer
import markers.MarkerRepository

class RadarOverlay : Shape() {
    private var marker: SquareShape? = null
    private var placedMarker: PlacedShape? = null
    private val position = FloatArray(3)

    override val height: Float
        get() = (RadarDrawer.radarSize * 2).toFloat()

    override val width: Float
        get() = (RadarDrawer.radarSize * 2).toFloat()

    override fun draw(canvas: Canvas) {
        if (MarkerRepository.getMarkers().size == 0) return

        // Scale from world distance to radar pixels.
        val distance = (MarkerRepository.getDistance() * 1000f) / RadarDrawer.radarSize

        // Gives world units per radar pixel: distance 2 and radarSize 100 give 20.
        MarkerRepository.getMarkers().forEach {
            it.position.get(position)

            // Only x and z are used. With 20 units per pixel, 600 and -400 become (30, -20), and
            // 30² + (-20)² = 1300 lies inside radius 100. A point exactly on the rim fails the
            // strict test below.
            val x = position[0] / distance
            val y = position[2] / distance

            // Only markers inside the radar circle are drawn.
            if (x * x + y * y < RadarDrawer.radarSize * RadarDrawer.radarSize) {
                if(marker == null) marker = SquareShape(it.color, true)
                else marker!!.configure(it.color, true)

                // The offsets move the origin from the radar centre to the top-left corner and
                // subtract half of segments, which is also the square's side length.
                if (placedMarker == null)
                    placedMarker = PlacedShape(
                        marker!!, x + RadarDrawer.radarSize - RadarDrawer.segments / 2,
                        y + RadarDrawer.radarSize - RadarDrawer.segments / 2, 0f, 1f
                    )
                else
                    placedMarker!!.configure(
                        marker!!,
                        x + RadarDrawer.radarSize - RadarDrawer.segments / 2,
                        y + RadarDrawer.radarSize - RadarDrawer.segments / 2,
                        0f,
                        1f
                    )
                placedMarker!!.draw(canvas)
            }
        }
    }
}
