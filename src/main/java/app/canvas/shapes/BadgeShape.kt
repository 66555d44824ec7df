/*
 * Draws a circle centred on the origin using a radius, stroke width, fill mode and colour that
 * configure stores and draw copies into the inherited paint on every call.
 */
package app.canvas.shapes

import android.graphics.Canvas

class BadgeShape     (radius: Float, strokeWidth: Float, filled: Boolean, color: Int) :
    Shape() {
    private var radius = 0f
    private var strokeWidth = 0f
    private var filled = false
    private var color = 0

    /**
     * Reports the diameter plus 15, so radius 10 gives 35.
     */
    override val height: Float
        get() = radius * 2f + PADDING

    override val width: Float
        get() = radius * 2f + PADDING

    override fun draw(canvas: Canvas) {
        setStrokeWidth(strokeWidth)
        setFilled(filled)
        setColor(color)
        drawCircle(canvas, 0f, 0f, radius)
    }

    fun configure(
        radius: Float,
        strokeWidth: Float,
        filled: Boolean,
        color: Int
    ) {
        this.radius = radius
        this.strokeWidth = strokeWidth
        this.filled = filled
        this.color = color
    }

    companion object {
        private const val PADDING = 15
    }

    /**
     * Placed after the field declarations so their zero initialisers run first and are then
     * replaced by the constructor arguments.
     */
    init {
        configure(radius, strokeWidth, filled, color)
    }
}
