package app.radar

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.location.Location
import app.camera.CameraProjector
import app.canvas.shapes.CircleShape
import app.canvas.shapes.PlacedShape
import app.canvas.shapes.TextBlock
import app.geometry.Point3D
import es.beldevo.emt.ar.AugmentedReality
import markers.MarkerRepository

/**
 * A point shown by the augmented-reality radar: a stop, named by its code, with the text of its
 * label and its position. MarkerRepository.buildMarkers fills in the distance (metres), the
 * bearing (degrees from north) and the position relative to the user (metres: x east, y up,
 * z south); markers sort by that distance, nearest first.
 *
 * draw projects the position through the device's orientation (MarkerRepository.getOrientation)
 * onto the camera's picture, which the screen shows in landscape (the device's top to the left),
 * and draws the marker's dot there; the label goes under the dot, moved by offset (pixels), and
 * turned a quarter while the device is held upright (AugmentedReality.isRotated).
 */
class ArMarker(
    val name: String?,
    val title: String,
    val location: Location,
    val color: Int
) : Comparable<ArMarker> {

    var distance: Float = 0f
        internal set
    var bearing: Float = 0f
        internal set

    /** Place relative to the user, in metres: x east, y up, z south. */
    val position = Point3D()

    /** Screen offset of the marker, in pixels, that keeps its label clear of the others. */
    val offset = Point3D()

    /** Within the radar's range (MarkerRepository.getDistance). */
    var isInRadar = false
        private set

    /** In front of the camera and on the screen, as found by the last draw. */
    var isVisible = false
        private set

    private val camera = Point3D()
    private val screen = Point3D()
    private var projector: CameraProjector? = null
    private var dot: PlacedShape? = null
    private var label: TextBlock? = null
    private var placedLabel: PlacedShape? = null
    private val labelBox = RectF()

    /**
     * Places the marker on the canvas (plus addX, addY and the offset) and draws its dot when it
     * can be seen.
     */
    fun draw(canvas: Canvas, addX: Float, addY: Float) {
        isInRadar = distance <= MarkerRepository.getDistance() * 1000f
        val m = MarkerRepository.getOrientation()
        val east = position.x
        val north = -position.z
        val up = position.y
        // The orientation turns the device's axes into east, north and up; its transpose turns
        // the marker's place into the device's axes. The camera looks along the device's -z; in
        // landscape the screen's right is the device's -y and its up the device's x.
        val dx = m[0] * east + m[3] * north + m[6] * up
        val dy = m[1] * east + m[4] * north + m[7] * up
        val dz = m[2] * east + m[5] * north + m[8] * up
        camera.set(-dy, dx, dz)
        val cam = projector ?: CameraProjector(canvas.width, canvas.height, true).also { projector = it }
        cam.setSize(canvas.width, canvas.height, true)
        cam.setFov(CameraProjector.defaultFov)
        isVisible = false
        if (camera.z >= -1f) return
        cam.project(camera, screen, addX + offset.x, addY + offset.y)
        if (screen.x < 0 || screen.x > canvas.width || screen.y < 0 || screen.y > canvas.height) return
        isVisible = isInRadar
        if (!isVisible) return
        placeLabel(canvas)
        val circle = CircleShape(color, DOT_RADIUS * density, true)
        val placed = dot?.also { it.configure(circle, screen.x, screen.y, 0f, 1f) }
            ?: PlacedShape(circle, screen.x, screen.y, 0f, 1f).also { dot = it }
        placed.draw(canvas)
    }

    /** Draws the label (title and distance) under the dot placed by the last draw. */
    fun drawLabel(canvas: Canvas) {
        if (!isVisible) return
        placedLabel?.draw(canvas)
    }

    /** Whether the labels of the two markers, as last drawn, cover each other. */
    fun overlaps(other: ArMarker): Boolean = RectF.intersects(labelBox, other.labelBox)

    /** Whether a point of the screen falls on the label, as last drawn. */
    fun isOnLabel(x: Float, y: Float): Boolean = isVisible && labelBox.contains(x, y)

    private fun placeLabel(canvas: Canvas) {
        val text = title + " (" + distance.toInt() + " m)"
        val size = LABEL_TEXT_SIZE * density
        val maxWidth = canvas.width / 3f
        val block = label?.also { it.configure(text, size, maxWidth, Color.WHITE, color, Color.WHITE) }
            ?: TextBlock(text, size, maxWidth, Color.WHITE, color, Color.WHITE).also { label = it }
        val top = screen.y + (DOT_RADIUS + 2) * density
        val left = screen.x - block.width / 2
        val turned = AugmentedReality.isRotated()
        placedLabel?.also { it.configure(block, left, top, if (turned) -90f else 0f, 1f) }
            ?: PlacedShape(block, left, top, if (turned) -90f else 0f, 1f).also { placedLabel = it }
        // A quarter turn about the label's centre swaps its width and height on the screen.
        val cx = left + block.width / 2
        val cy = top + block.height / 2
        val halfW = (if (turned) block.height else block.width) / 2
        val halfH = (if (turned) block.width else block.height) / 2
        labelBox.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH)
    }

    override fun compareTo(other: ArMarker): Int = distance.compareTo(other.distance)

    companion object {
        private const val DOT_RADIUS = 6f
        private const val LABEL_TEXT_SIZE = 14f
        private val density: Float
            get() = Resources.getSystem().displayMetrics.density
    }
}
