/*
 * Draws one stroked line from the origin to the point (width, height), so the values given to
 * configure serve both as the end offsets and as this shape's reported size.
 */
package app.canvas.shapes

import android.graphics.Canvas

class LineShape(color: Int, width: Float, height: Float) : Shape() {
    private var color: Int = 0
    private var lineWidth = 0f
    private var lineHeight = 0f
    override val height: Float
        get() = lineHeight

    override val width: Float
        get() = lineWidth

    override fun draw(canvas: Canvas) {
        setFilled(false)
        setColor(color)
        drawLine(canvas, 0f, 0f, width, height)
    }

    fun configure(color: Int, width: Float, height: Float) {
        this.color = color
        this.lineWidth = width
        this.lineHeight = height
    }

    init {
        configure(color, width, height)
    }
}
