/*
 * Draws the text turned a quarter turn counter-clockwise whenever AugmentedReality.isRotated() is
 * true, and otherwise acts as a plain TextView. Measuring and drawing check the same flag, so the
 * axes are swapped in measurement exactly when drawing rotates them.
 */
package es.beldevo.emt.ar.widget

import android.content.Context
import android.graphics.Canvas
import android.widget.TextView

import es.beldevo.emt.ar.AugmentedReality

class VerticalTextView : TextView {


    constructor(context: Context) : super(context)



    override fun onDraw(canvas: Canvas) {
        if (AugmentedReality.isRotated()) {
            // Draw the text rotated 90 degrees counter-clockwise
            val textPaint = paint
            // layout.draw skips TextView's own paint setup, so the text colour and drawable state
            // are copied onto the paint first.
            textPaint.color = currentTextColor
            textPaint.drawableState = drawableState
            canvas.save()
            // Translating by the height and then rotating maps a layout point (x, y) to the canvas
            // point (y, height - x), so the text runs from bottom to top.
            canvas.translate(0f, height.toFloat())
            canvas.rotate(-90f)
            canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())

            layout.draw(canvas)
            canvas.restore()
        } else super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (AugmentedReality.isRotated()) {
            // Width and height are swapped because the text is drawn rotated
            super.onMeasure(heightMeasureSpec, widthMeasureSpec)
            // Text that measures 200 by 40 unrotated is reported as 40 by 200, which is the box it
            // fills once drawn rotated.
            setMeasuredDimension(measuredHeight, measuredWidth)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(measuredWidth, measuredHeight)
        }
    }

}
