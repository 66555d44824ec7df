package app.canvas.shapes

import android.graphics.Canvas

/**
 * A shape drawn at a place of the canvas, turned by an angle (degrees) and scaled about its own
 * centre (Shape.drawShape); reconfigured instead of rebuilt on each frame. It takes the size of
 * the shape it holds.
 */
class PlacedShape(shape: Shape, x: Float, y: Float, angle: Float, scale: Float) : Shape() {
    private lateinit var shape: Shape
    private var x = 0f
    private var y = 0f
    private var angle = 0f
    private var scale = 1f

    override val width: Float
        get() = shape.width

    override val height: Float
        get() = shape.height

    override fun draw(canvas: Canvas) {
        drawShape(canvas, shape, x, y, angle, scale)
    }

    fun configure(shape: Shape, x: Float, y: Float, angle: Float, scale: Float) {
        this.shape = shape
        this.x = x
        this.y = y
        this.angle = angle
        this.scale = scale
    }

    init {
        configure(shape, x, y, angle, scale)
    }
}
