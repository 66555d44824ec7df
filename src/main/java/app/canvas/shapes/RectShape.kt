/*
 * Draws a rectangle with its top-left corner at the origin, filling it with one colour and then
 * stroking the same bounds with another, so the border sits over the fill.
 */
package app.canvas.shapes

import android.graphics.Canvas
import android.graphics.Color

class RectShape(width: Float, height: Float, fillColor: Int, strokeColor: Int) : Shape() {
    private var rectWidth: Float = 0f
    private var rectHeight: Float = 0f
    /**
     * These defaults are always replaced by the init block with the constructor arguments.
     */
    private var fillColor: Int = Color.rgb(255, 255, 255)
    private var strokeColor: Int = Color.argb(128, 0, 0, 0)
    override val height: Float
        get() = rectHeight

    override val width: Float
        get() = rectWidth

    override fun draw(canvas: Canvas) {
        setFilled(true)
        setColor(fillColor)
        drawRect(canvas, 0f, 0f, width, height)

        setFilled(false)
        setColor(strokeColor)
        drawRect(canvas, 0f, 0f, width, height)
    }

    /**
     * Changes only the size and keeps the current fill and stroke colours.
     */
    fun setSize(width: Float, height: Float) {
        configure(width, height, fillColor, strokeColor)
    }

    fun configure(width: Float, height: Float, fillColor: Int, strokeColor: Int) {
        this.rectWidth = width
        this.rectHeight = height
        this.fillColor = fillColor
        this.strokeColor = strokeColor
    }

    init {
        configure(width, height, fillColor, strokeColor)
    }
}
