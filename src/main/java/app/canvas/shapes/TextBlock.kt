/*
 * Word-wraps a string to a maximum width and draws it as left-aligned lines inside a rounded,
 * padded box whose top-left corner is at the origin. configure stores the colours and padding,
 * then setTextSafely runs wrapText. wrapText fills lineArray and lineWidths and sets the size that
 * width and height report. draw only reads those results, so a configure call must have succeeded
 * first.
 */
package app.canvas.shapes

import android.graphics.Canvas
import android.graphics.Color
import java.text.BreakIterator

class TextBlock(
    txtInit: String,
    textSize: Float?,
    maxWidth: Float,
    textColor: Int,
    outlineColor: Int,
    fillColor: Int
) : Shape() {
    private var blockWidth = 0f
    private var blockHeight = 0f
    private var wrapWidth = 0f
    private var totalHeight = 0f
    private var lineList: ArrayList<String>? = null
    private var lineArray: Array<String>? = null
    private var lineWidths: FloatArray? = null
    private var lineHeight = 0f
    private var maxLineWidth = 0f
    private var padding = 0f
    private var text = ""
    private var textSize = 12f
    private var textColor = Color.rgb(255, 255, 255)
    private var outlineColor = Color.argb(160, 0, 0, 0)
    private var fillColor = Color.rgb(255, 255, 255)
    private fun wrapText(text: String, textSize: Float, maxWidth: Float) {
        setTextSize(textSize)
        this.text = text
        this.textSize = textSize

        // Compute available width.
        wrapWidth = maxWidth - padding

        // Compute line height.
        lineHeight = textAscent + textDescent

        // Create a list to hold the lines.
        if (lineList == null) {
            lineList = ArrayList()
        } else {
            lineList!!.clear()
        }

        // Use BreakIterator to split the text into lines.
        var start: Int
        var end: Int
        // start marks the current line's first character, end the last word boundary known to fit,
        // and next the boundary being tried. When start..next is too wide, start..end becomes a
        // line and the next line begins at end.
        val iterator = BreakIterator.getWordInstance()
        iterator.setText(this.text)
        end = iterator.first()
        var next = iterator.next()
        start = end
        while (next != BreakIterator.DONE) {
            val nextLine = this.text.substring(start, next)
            val currLine = this.text.substring(start, end)
            val nextWidth: Float = measureText(nextLine)
            // In "ab cd", the boundaries are 0, 2, 3 and 5. If there is room for "ab " only, the
            // lines are "ab " and "cd", and the trailing space counts towards the first line's
            // width.
            if (nextWidth > wrapWidth) {
                // An empty current line means a single word is wider than wrapWidth. The word is
                // not split but ends up on a line of its own.
                if (currLine.isNotEmpty()) {
                    lineList!!.add(currLine)
                }
                start = end
            }
            end = next
            next = iterator.next()
        }
        // The loop leaves end on the last boundary, so the remaining text is always added. Empty
        // text yields one empty line and a height of one lineHeight.
        val currLine = this.text.substring(start, end)
        lineList!!.add(currLine)

        // Allocate space for the wrapped text and widths.
        if (lineArray != null) {
            if (lineArray!!.size != lineList!!.size) {
                lineArray = Array(lineList!!.size) { "" }
            }
        } else {
            lineArray = Array(lineList!!.size) { "" }
        }
        if (lineWidths != null) {
            if (lineWidths!!.size != lineList!!.size) {
                lineWidths = FloatArray(lineList!!.size)
            }
        } else {
            lineWidths = FloatArray(lineList!!.size)
        }

        // Fill the text array.
        lineArray = lineList!!.toTypedArray<String>()

        // Compute max line width.
        maxLineWidth = 0f
        // maxLineWidth becomes the block's text width below, so the box shrinks to the widest line
        // rather than the requested maximum.
        for (i in lineArray!!.indices) {
            lineWidths!![i] = measureText(lineArray!![i])
            if (maxLineWidth < lineWidths!![i]) {
                maxLineWidth = lineWidths!![i]
            }
        }

        // Total height.
        wrapWidth = maxLineWidth
        totalHeight = lineHeight * lineArray!!.size

        // Overall size including padding on both sides.
        blockWidth = wrapWidth + padding * 2f
        blockHeight = totalHeight + padding * 2f
    }

    override val height: Float
        get() = blockHeight

    override val width: Float
        get() = blockWidth

    override fun draw(canvas: Canvas) {
        setTextSize(textSize)

        // Fill.
        setFilled(true)
        // The background uses outlineColor, the border uses textColor and the glyphs use
        // fillColor.
        setColor(outlineColor)
        drawRoundRect(canvas, 0f, 0f, width, height)

        // Border.
        setFilled(false)
        setColor(textColor)
        drawRoundRect(canvas, 0f, 0f, width, height)

        // Text.
        for (i in lineArray!!.indices) {
            // The baseline of line i is its top plus the ascent: padding 10, lineHeight 14 and
            // ascent 11 give 35 for the second line.
            val text = lineArray!![i]

            // Prepare text paint.
            setFilled(true)
            setStrokeWidth(0f)
            setColor(fillColor)

            // Draw the line of text.
            drawText(
                canvas,
                padding,
                padding + lineHeight * i + textAscent,
                text
            )
        }
    }

    /**
     * Any exception while wrapping falls back to a fixed message at size 12 and width 200, so
     * lineArray is set for draw. The fallback call itself is not inside the try.
     */
    fun setTextSafely(text: String, textSize: Float, maxWidth: Float) {
        try {
            wrapText(text, textSize, maxWidth)
        } catch (ex: Exception) {
            ex.printStackTrace()
            wrapText("TEXT PARSE ERROR", 12f, 200f)
        }
    }

    fun configure(
        text: String,
        textSize: Float?,
        maxWidth: Float,
        textColor: Int,
        outlineColor: Int,
        fillColor: Int
    ) {
        this.textColor = textColor
        this.outlineColor = outlineColor
        this.fillColor = fillColor
        padding = textAscent
        // textSize must be non-null, because the !! throws here, before the try in setTextSafely.
        setTextSafely(text, textSize!!, maxWidth)
    }

    init {
        configure(txtInit, textSize, maxWidth, textColor, outlineColor, fillColor)
    }
}
