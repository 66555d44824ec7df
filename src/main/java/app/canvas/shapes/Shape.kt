/*
 * Base for drawable shapes. Each instance owns one anti-aliased Paint, and subclasses set colour,
 * style, stroke width and text size through the setters before calling the draw helpers, which all
 * use that same paint. Paint settings persist between calls, so a draw that does not set a
 * property inherits whatever the previous call left. drawShape places another shape at a position
 * with rotation and scale.
 */
package app.canvas.shapes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

abstract class Shape {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    abstract fun draw(canvas: Canvas)
    abstract val width: Float
    abstract val height: Float

    /**
     * Paint.ascent() is negative above the baseline, so it is negated to give a positive distance.
     */
    val textAscent: Float
        get() = -paint.ascent()

    val textDescent: Float
        get() = paint.descent()

    fun measureText(text: String): Float {
        return paint.measureText(text)
    }

    fun drawBitmap(canvas: Canvas, bitmap: Bitmap, x: Float, y: Float) {
        canvas.drawBitmap(bitmap, x, y, paint)
    }

    fun drawCircle(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        canvas.drawCircle(cx, cy, radius, paint)
    }

    fun drawLine(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        canvas.drawLine(x1, y1, x2, y2, paint)
    }

    fun drawShape(
        canvas: Canvas,
        shape: Shape,
        x: Float,
        y: Float,
        angle: Float,
        scale: Float
    ) {
        // Rotation and scale pivot on the shape's centre: a 20x10 shape at (100, 50) pivots at
        // (110, 55). The restore call undoes every transform, so later draws are unaffected.
        canvas.save()
        canvas.translate(x + shape.width / 2f, y + shape.height / 2f)
        canvas.rotate(angle)
        canvas.scale(scale, scale)
        canvas.translate(-(shape.width / 2f), -(shape.height / 2f))
        shape.draw(canvas)
        canvas.restore()
    }

    fun drawRect(canvas: Canvas, x: Float, y: Float, width: Float, height: Float) {
        canvas.drawRect(x, y, x + width, y + height, paint)
    }

    fun drawRoundRect(canvas: Canvas, x: Float, y: Float, width: Float, height: Float) {
        val rect = RectF(x, y, x + width, y + height)
        canvas.drawRoundRect(rect, 15f, 15f, paint)
    }

    fun drawText(canvas: Canvas, x: Float, y: Float, text: String) {
        canvas.drawText(text, x, y, paint)
    }

    fun setColor(color: Int) {
        paint.color = color
    }

    fun setFilled(filled: Boolean) {
        if (filled) paint.style = Paint.Style.FILL
        else paint.style = Paint.Style.STROKE
    }

    fun setTextSize(textSize: Float) {
        paint.textSize = textSize
    }

    fun setStrokeWidth(width: Float) {
        paint.strokeWidth = width
    }
}
