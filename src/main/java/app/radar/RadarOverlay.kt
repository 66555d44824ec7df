/*
 * Draws a circular radar overlay on a Canvas: a background disc, a radar icon turned against the
 * azimuth, a heading shape, two lines marking the camera's view angle, and bearing and distance
 * labels taken from MarkerRepository. Almost all state sits in the companion object, so every
 * instance shares it, and each constructor overwrites the context, resources and density-scaled
 * sizes. draw runs once per frame and needs a constructed instance first, because the lateinit
 * fields are set only in init and loadIcon. Shapes are created lazily and kept; some are
 * reconfigured every frame, others stay fixed after their first draw.
 */
package app.radar

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import androidx.core.content.ContextCompat
import app.camera.CameraProjector
import app.canvas.shapes.BitmapShape
import app.canvas.shapes.RadarOverlay as CanvasRadarOverlay
import app.canvas.shapes.CircleShape
import app.canvas.shapes.LabelShape
import app.canvas.shapes.LineShape
import app.canvas.shapes.PlacedShape
import app.heading.HeadingSource
import markers.MarkerRepository
import app.marker.Pointer
import es.beldevo.emt.R
import es.beldevo.emt.ar.AugmentedReality
import kotlin.math.abs
import kotlin.math.pow

class RadarOverlay(context: Context, resources: Resources) {

    companion object {
        private lateinit var appContext: Context
        private lateinit var appResources: Resources
        private lateinit var iconBitmap: Bitmap
        var radarSize = 0                   // tamaño del radar
            private set
        var segments = 0                    // Número de sectores que forman el radar
            private set
        private var strokeWidth = 0         // Anchura del trazo de poner marca de radar
        private var bottomMargin = 0
        private var sideMargin = 0
        private var pointerA: Pointer? = null // Sector del compás
        private var pointerB: Pointer? = null // Sector del compás
        private var compassSprite: PlacedShape? = null
        private var northSprite: PlacedShape? = null
        private var radarSprite: PlacedShape? = null
        private var speedSprite: CanvasRadarOverlay? = null
        private var headingSprite: PlacedShape? = null
        private var titleText: LabelShape? = null
        private var textSprite: PlacedShape? = null
        private val sectorColor = Color.argb(150, 0, 0, 220)
        private val labelColor = Color.rgb(255, 255, 255)

        /**
         * The disc is built once and centred at (canvas.height - bottomMargin - radarSize,
         * sideMargin + radarSize). At density 2 on a canvas 1000 high, that is (860, 140). Later
         * changes in canvas height do not move it.
         */
        private fun drawBackground(canvas: Canvas) {
            if (radarSprite == null) {
                val circle = CircleShape(
                    ContextCompat.getColor(
                        appContext,
                        R.color.fondo_radar_1
                    ), radarSize.toFloat(), true)
                radarSprite = PlacedShape(
                    circle,
                    (canvas.height - (bottomMargin + radarSize)).toFloat(),
                    (sideMargin + radarSize).toFloat(),
                    0.0f,
                    1.0f
                )
            }
            radarSprite!!.draw(canvas)
        }

        /**
         * Each pointer starts at (0, -radarSize), is rotated and then moved to the radar centre.
         * dx and dy are its offset from that centre, so each line runs one radius out from the
         * centre. The view angle is read only on the first call, so later changes to it are not
         * reflected.
         */
        private fun drawDirection(canvas: Canvas) {
            // Dos líneas desde el centro del radar, giradas ± la mitad del ángulo de la cámara
            if (compassSprite == null) {
                pointerA!!.setPosition(0.0f, -radarSize.toFloat())
                pointerA!!.rotate(-(CameraProjector.getViewAngle() / 2).toFloat())
                pointerA!!.translate(
                    (canvas.height - (bottomMargin + radarSize)).toFloat(),
                    (sideMargin + radarSize).toFloat()
                )
                val dx = pointerA!!.getX() - (canvas.height - bottomMargin - radarSize)
                val dy = pointerA!!.getY() - (sideMargin + radarSize)
                val line = LineShape(sectorColor, dx, dy)
                compassSprite = PlacedShape(
                    line,
                    (canvas.height - (bottomMargin + radarSize)).toFloat(),
                    (sideMargin + radarSize).toFloat(),
                    0.0f,
                    1.0f
                )
            }
            compassSprite!!.draw(canvas)
            if (northSprite == null) {
                pointerB!!.setPosition(0.0f, -radarSize.toFloat())
                pointerB!!.rotate((CameraProjector.getViewAngle() / 2).toFloat())
                pointerB!!.translate(
                    (canvas.height - (bottomMargin + radarSize)).toFloat(),
                    (sideMargin + radarSize).toFloat()
                )
                val dx = pointerB!!.getX() - (canvas.height - bottomMargin - radarSize)
                val dy = pointerB!!.getY() - (sideMargin + radarSize)
                val line = LineShape(sectorColor, dx, dy)
                northSprite = PlacedShape(
                    line,
                    (canvas.height - (bottomMargin + radarSize)).toFloat(),
                    (sideMargin + radarSize).toFloat(),
                    0.0f,
                    1.0f
                )
            }
            northSprite!!.draw(canvas)
        }

        /**
         * The heading shape is reconfigured on every frame with a rotation of -azimuth. Its anchor
         * is radarSize lower on both coordinates than the disc centre: with height 1000 and
         * density 2 it is (740, 20) against (860, 140).
         */
        private fun drawHeading(canvas: Canvas) {
            if (speedSprite == null) {
                speedSprite = CanvasRadarOverlay()
            }
            val shape: CanvasRadarOverlay = speedSprite!!
            if (headingSprite == null) {
                headingSprite = PlacedShape(
                    shape,
                    (canvas.height - radarSize * 2 - bottomMargin).toFloat(),
                    sideMargin.toFloat(),
                    -MarkerRepository.getAzimuth(),
                    1.0f
                )
            } else {
                headingSprite!!.configure(
                    shape,
                    (canvas.height - radarSize * 2 - bottomMargin).toFloat(),
                    sideMargin.toFloat(),
                    -MarkerRepository.getAzimuth(),
                    1.0f
                )
            }
            headingSprite!!.draw(canvas)
        }

        /**
         * The azimuth is split into 16 sectors of 22.5 degrees. For example, 100 degrees gives
         * sector 4, so the label reads "100° E". The distance is multiplied by 1000 before being
         * formatted as metres.
         */
        private fun drawLabels(canvas: Canvas) {
            val sector = (MarkerRepository.getAzimuth() / 22.5f).toInt()
            val angle = MarkerRepository.getAzimuth().toInt()
            drawText(
                canvas,
                angle.toString() + "\u00b0" + " " + compassPoint(sector),
                (canvas.height - (bottomMargin + radarSize)).toFloat(),
                (sideMargin - 5).toFloat(),
                true
            )
            drawText(
                canvas,
                formatDistance(MarkerRepository.getDistance() * 1000),
                (canvas.height - (bottomMargin + radarSize)).toFloat(),
                (sideMargin + radarSize * 2 - 10).toFloat(),
                false
            )
        }

        /**
         * The fraction is truncated, not rounded. For 2.35 with one place, power is 10, whole is 2
         * and dec is 23 % 10 = 3, which gives "2.3".
         */
        private fun formatDecimal(number: Float, places: Int): String {
            val power = 10.0.pow(places.toDouble()).toInt()
            val whole = number.toInt()
            val dec = abs(number * power).toInt() % power
            return whole.toString() + "." + dec.toString()
        }

        /**
         * Below 1000 the value is shown in whole metres (850.7 gives "850 m."), up to 10000 as
         * kilometres with one decimal (2350 gives "2.3 km."), and above that as whole kilometres
         * (12500 gives "12 km.").
         */
        private fun formatDistance(metersDistance: Float): String {
            return if (metersDistance < 1000) {
                metersDistance.toInt().toString() + " m."
            } else if (metersDistance < 10000) {
                formatDecimal(metersDistance / 1000, 1) + " km."
            } else {
                (metersDistance / 1000).toInt().toString() + " km."
            }
        }

        /**
         * A single LabelShape and a single PlacedShape are reused for every label. Each call
         * reconfigures both and draws immediately, so the text must be drawn before the next call
         * overwrites it.
         */
        private fun drawText(canvas: Canvas, text: String, dx: Float, dy: Float, left: Boolean) {
            if (titleText == null) {
                val size = appContext.resources.getDimension(R.dimen.texto_radar)
                titleText = LabelShape(text, labelColor, size, left)
            } else {
                val size = appContext.resources.getDimension(R.dimen.texto_radar)
                titleText!!.configure(text, labelColor, size, left)
            }
            if (textSprite == null) {
                textSprite = PlacedShape(titleText!!, dx, dy, 0.0f, 1.0f)
            } else {
                textSprite!!.configure(titleText!!, dx, dy, 0.0f, 1.0f)
            }
            textSprite!!.draw(canvas)
        }

        /**
         * Sectors 0 and 15 give "N", and each following pair of sectors maps to the next point
         * clockwise. Sectors 13 and 14, and any value outside 0 to 15 (such as 16 for an azimuth
         * of 360), fall to "NO".
         */
        private fun compassPoint(sector: Int): String {
            var dir = "N"
            when (sector) {
                0, 15 -> dir = "N"
                1, 2 -> dir = "NE"
                3, 4 -> dir = "E"
                5, 6 -> dir = "SE"
                7, 8 -> dir = "S"
                9, 10 -> dir = "SO"
                11, 12 -> dir = "O"
                else -> dir = "NO"
            }
            return dir
        }
    }

    /**
     * Per-instance cache: the icon shape is rebuilt on every frame, while its placement is reused
     * once created.
     */
    private var scaledIcon: BitmapShape? = null
    @Volatile
    private var iconSprite: PlacedShape? = null

    /**
     * The rotation is truncated to whole degrees. The rotated bitmap is then scaled to the radar
     * diameter (2 * radarSize) and drawn at the same centre as the background disc.
     */
    private fun drawRotatedIcon(sourceIcon: Bitmap, canvas: Canvas) {
        val matrix = Matrix()
        matrix.postRotate((-MarkerRepository.getAzimuth()).toInt().toFloat())
        val rotatedImg = Bitmap.createBitmap(
            sourceIcon, 0, 0, sourceIcon.width, sourceIcon.height, matrix, true
        )
        val scaledImg =
            Bitmap.createScaledBitmap(rotatedImg, 2 * radarSize, 2 * radarSize, true)
        scaledIcon = BitmapShape(scaledImg, 2 * radarSize, 2 * radarSize)
        val scaled = scaledIcon!!
        val canvasHeight = canvas.height
        if (iconSprite == null) {
            iconSprite = PlacedShape(
                scaled,
                (canvasHeight - (bottomMargin + radarSize)).toFloat(),
                (sideMargin + radarSize).toFloat(),
                0.0f,
                1.0f
            )
        } else {
            iconSprite!!.configure(
                scaled,
                (canvasHeight - (bottomMargin + radarSize)).toFloat(),
                (sideMargin + radarSize).toFloat(),
                0.0f,
                1.0f
            )
        }
        iconSprite!!.draw(canvas)
    }

    /**
     * Decodes the icon resource into the shared iconBitmap. draw calls it before drawRotatedIcon
     * on every frame, because that lateinit field has no other writer.
     */
    protected fun loadIcon() {
        iconBitmap = BitmapFactory.decodeResource(
            appResources,
            R.drawable.ic_radar
        )
    }

    /**
     * The current orientation is passed through HeadingSource and the result is written back
     * before any azimuth is read for this frame.
     */
    fun draw(canvas: Canvas) {
        HeadingSource.update(MarkerRepository.getOrientation())
        MarkerRepository.setOrientation(HeadingSource.getValue())
        val ar = AugmentedReality
        // In rotated mode the canvas is moved to near the bottom-left corner and turned -90
        // degrees. The matching restore below undoes this only when the same check is true again.
        if (ar.isRotated()) {
            canvas.save()
            canvas.translate(5.0f, (canvas.height - 5).toFloat())
            canvas.rotate(-90.0f)
        }
        // Paint order sets the layering: the background first, then the icon, heading, direction
        // lines and labels on top.
        drawBackground(canvas)
        loadIcon()
        drawRotatedIcon(iconBitmap, canvas)
        drawHeading(canvas)
        drawDirection(canvas)
        drawLabels(canvas)
        if (ar.isRotated()) {
            canvas.restore()
        }
    }

    /**
     * Adding 0.5 before toInt rounds positive values to the nearest pixel. At density 2, radarSize
     * becomes 120, strokeWidth 4 and both margins 20.
     */
    init {
        appContext = context
        appResources = resources
        val factor = appResources.displayMetrics.density
        radarSize = (60.0f * factor + 0.5f).toInt()
        strokeWidth = (2.toFloat() * factor + 0.5f).toInt()
        bottomMargin = (10.0f * factor + 0.5f).toInt()
        sideMargin = bottomMargin
        segments = 6
        // The pointers are created only once and then shared by every later instance, because they
        // live in the companion object.
        if (pointerA == null) {
            pointerA = Pointer()
        }
        if (pointerB == null) {
            pointerB = Pointer()
        }
    }
}
