package app.marker

import kotlin.math.cos
import kotlin.math.sin

/**
 * A point on the drawing plane that is moved step by step: placed, turned about the origin by an
 * angle in degrees (clockwise on the screen, whose y grows downward) and shifted. The radar uses
 * it to find the ends of the lines that bound the camera's view.
 */
class Pointer {
    private var x = 0f
    private var y = 0f

    fun setPosition(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun rotate(degrees: Float) {
        val rad = Math.toRadians(degrees.toDouble())
        val c = cos(rad).toFloat()
        val s = sin(rad).toFloat()
        val nx = x * c - y * s
        val ny = x * s + y * c
        x = nx
        y = ny
    }

    fun translate(dx: Float, dy: Float) {
        x += dx
        y += dy
    }

    fun getX(): Float = x

    fun getY(): Float = y
}
