/*
 * Draws a circle centred on the origin from a colour, radius and fill flag that configure stores;
 * draw sets fill and colour on the paint but leaves its stroke width unchanged.
 */
package app.canvas.shapes

import android.graphics.Canvas

class CircleShape(color: Int, radius: Float, filled: Boolean) : Shape() {
    private var color: Int = 0
    private var radius = 0f
    private var filled = false
    override val height: Float
        get() = radius * 2f

    override val width: Float
        get() = radius * 2f

    override fun draw(canvas: Canvas) {
        setFilled(filled)
        setColor(color)
        drawCircle(canvas, 0f, 0f, radius)
    }

    fun configure(color: Int, radius: Float, filled: Boolean) {
        this.color = color
        this.radius = radius
        this.filled = filled
    }

    init {
        configure(color, radius, filled)
    }
}
