/*
 * Draws a square centred on the origin whose side is RadarDrawer.segments. Colour and fill mode
 * are set through configure, so one instance can be reused for many markers.
 */
package app.canvas.shapes

import android.graphics.Canvas
import app.radar.RadarOverlay as RadarDrawer

class SquareShape(color: Int, filled: Boolean) : Shape() {
    private var color: Int = 0
    private var filled = false

    override val height: Float
        get() = HEIGHT.toFloat()

    override val width: Float
        get() = WIDTH.toFloat()

    override fun draw(canvas: Canvas) {
        setFilled(filled)
        setColor(color)
        drawRect(
            canvas,
            -width / 2f,
            -height / 2f,
            width,
            height
        )
    }

    fun configure(color: Int, filled: Boolean) {
        this.color = color
        this.filled = filled
    }

    companion object {
        /**
         * Read once when the companion is initialised, so later changes to segments do not resize
         * the square.
         */
        private val WIDTH = RadarDrawer.segments
        private val HEIGHT = RadarDrawer.segments
    }

    init {

        configure(color, filled)
    }
}
