/*
 * Draws one line of text in a padded box centred on the origin, optionally backed by a filled
 * rectangle with a stroked border. configure sets the paint's text size and measures the text, so
 * width and height stay fixed until the next configure, and draw uses them to centre both the box
 * and the text.
 */
package app.canvas.shapes

import android.graphics.Canvas
import android.graphics.Color

class LabelShape(text: String, textColor: Int, textSize: Float, outlined: Boolean) :
    Shape() {
    private val tag = LabelShape::class.java.simpleName
    private var text = ""
    private var textWidth = 0f
    private var textHeight = 0f
    private var textColor = 0
    private var textSize = 0f
    private var outlined = false
    override val height: Float
        get() = textHeight

    override val width: Float
        get() = textWidth

    override fun draw(canvas: Canvas) {
        setColor(textColor)
        setTextSize(textSize)
        if (outlined) {
            setColor(Color.rgb(0, 89, 178))
            setFilled(true)
            drawRect(
                canvas,
                -width / 2f,
                -height / 2f,
                width, height
            )
            setColor(Color.rgb(255, 255, 255))
            setFilled(false)
            drawRect(
                canvas,
                -width / 2f, -height / 2f,
                width,
                height
            )
        }
        // The box top is at -height/2, and adding PADDING_Y and the ascent puts the baseline below
        // the top padding: height 17 and ascent 10 give -8.5 + 2 + 10 = 3.5.
        drawText(
            canvas, PADDING_X - width / 2, PADDING_Y + textAscent - height / 2, text
        )
    }

    fun configure(text: String, textColor: Int, textSize: Float, outlined: Boolean) {
        this.text = text
        this.outlined = outlined
        this.textColor = textColor
        this.textSize = textSize
        // Measure with the size the label is drawn at.
        setTextSize(textSize)
        // A text width of 40 gives 48 after horizontal padding, and ascent 10 with descent 3 gives
        // a height of 17.
        textWidth = measureText(text) + 2f * PADDING_X
        textHeight = textAscent + textDescent + 2f * PADDING_Y
    }

    companion object {
        private const val PADDING_X = 4.0f
        private const val PADDING_Y = 2.0f
    }

    init {
        configure(text, textColor, textSize, outlined)
    }
}
