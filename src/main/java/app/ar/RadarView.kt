/*
 * Draws the augmented-reality markers from MarkerRepository on each frame and keeps the visible
 * ones inside the radar in a shared list. It can push overlapping markers apart, then paints their
 * labels and the radar overlay. All working state lives in the companion object, so every
 * RadarView instance shares the list, the overlay and the drawing flag.
 */
package app.ar

import android.content.Context
import android.graphics.Canvas
import android.util.Log
import android.view.View
import markers.MarkerRepository
import app.radar.ArMarker
import app.radar.RadarOverlay
import es.beldevo.emt.ar.AugmentedReality
import java.util.TreeSet
import java.util.concurrent.atomic.AtomicBoolean

internal class RadarView(context: Context) : View(context) {
    private val tag = RadarView::class.java.simpleName

    init {
        // Each new view replaces the shared overlay, so all instances draw the one created last.
        radar = RadarOverlay(context, resources)
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return


        // A frame is skipped while another draw holds the flag, which is cleared only at the end
        // of this block.
        if (drawing.compareAndSet(false, true)) {

            var allMarkers = MarkerRepository.getMarkers()
            markers.clear()

            markers.clear()
            for (marker in allMarkers) {
                // Every marker is drawn, even outside the radar; only visible in-radar ones go on
                // to spreading and labels.
                marker.draw(canvas, 0f, 0f)
                if (!marker.isInRadar) {
                    Log.i(tag, "Marcador ${marker.title} no está dentro del radar")
                    continue
                }
                if (marker.isVisible) markers.add(marker)
            }

            if (AugmentedReality.isSpreadEnabled) {
                spreadOverlapping(canvas, markers)
            }

            // Las etiquetas se pintan en orden inverso
            for (i in markers.size - 1 downTo 0) {
                markers[i].drawLabel(canvas)
            }

            if (AugmentedReality.isRadarEnabled) {
                radar?.draw(canvas)
            }
            drawing.set(false)
        } else Log.i(tag, "No hay nada que pintar!!!")
    }

    companion object {
        private val drawing = AtomicBoolean(false)
        private val scratch = FloatArray(3)
        private val markers = mutableListOf<ArMarker>()
        private var radar: RadarOverlay? = null

        /**
         * Algoritmo para esparcir marcadores
         */
        private fun spreadOverlapping(canvas: Canvas, markers: List<ArMarker>) {
            placed.clear()

            for (i in markers.indices) {
                if (placed.contains(markers[i])) continue
                if (!markers[i].isVisible) continue

                // Proceso cada par y los coloco en su sitio
                var vertOffset = 1
                for (j in markers.indices) {
                    if (markers[i] != markers[j] && !placed.contains(markers[j])) {
                        if (markers[j].isVisible) {
                            if (markers[i].overlaps(markers[j])) {
                                markers[j].offset.get(scratch)
                                // With spacing 100, the first marker overlapping markers[i] moves
                                // down 100, the second 200, and so on.
                                scratch[1] += spacing * vertOffset
                                markers[j].offset.set(scratch)
                                markers[j].draw(canvas, 0f, 0f)
                                vertOffset ++
                                placed.add(markers[j])
                            }
                        }
                    }
                }
                // Once markers[i] is placed, later passes neither move it nor use it as an anchor.
                placed.add(markers[i])
            }
        }

        /**
         * A TreeSet checks membership by the markers' natural ordering, not by equals.
         */
        private val placed = TreeSet<ArMarker>()

        private val spacing = 100
    }
}
