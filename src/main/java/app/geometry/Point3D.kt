package app.geometry

/**
 * A point or offset in three dimensions. The radar keeps a marker's place relative to the user in
 * metres (x east, y up, z south) and the screen offset of its label (x, y in pixels); the camera
 * projects one into the other. Arrays hold x, y, z in that order.
 */
class Point3D(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {

    /** Copies x, y, z into the first three places of the array. */
    fun get(array: FloatArray) {
        array[0] = x
        array[1] = y
        array[2] = z
    }

    /** Takes x, y, z from the first three places of the array. */
    fun set(array: FloatArray) {
        x = array[0]
        y = array[1]
        z = array[2]
    }

    fun set(x: Float, y: Float, z: Float) {
        this.x = x
        this.y = y
        this.z = z
    }
}
