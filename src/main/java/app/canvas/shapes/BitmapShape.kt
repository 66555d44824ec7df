package app.canvas.shapes

import android.graphics.Bitmap
import android.graphics.Canvas

class BitmapShape(bitmap: Bitmap, width: Int, height: Int) : Shape() {
    private var bitmap: Bitmap? = null


    override val height: Float
        get() = bitmap!!.height.toFloat()


    override val width: Float
        get() = bitmap!!.width.toFloat()

    override fun draw(canvas: Canvas) {
        // Centre the bitmap on the origin (integer halves).
        drawBitmap(canvas, bitmap!!, (-(bitmap!!.width / 2)).toFloat(), (-(bitmap!!.height / 2)).toFloat())
    }

    /**
     * Only the scaled copy is kept, and width/height report its size. createScaledBitmap throws
     * IllegalArgumentException for a non-positive size, e.g. when borderSize squared reaches the
     * requested size (borderSize 3 turns 100x80 into 91x71).
     */
    fun setScaledBitmap(bitmap: Bitmap, width: Int, height: Int) {
        this.bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    init {
        setScaledBitmap(bitmap, width, height)
    }

    /**
     * Creates the shape from a bitmap scaled to the given size minus the square of the border size.
     * @param bitmap The bitmap image to set.
     * @param width The width to load the image at.
     * @param height The height to load the image at.
     * @param borderSize The border size whose square is subtracted from width and height.
     */
    constructor(
        bitmap: Bitmap,
        width: Int,
        height: Int,
        borderSize: Int
    ) : this(bitmap, width - borderSize * borderSize, height - borderSize * borderSize)

}
