/*
 * Projects 3D points onto a width-by-height screen with a pinhole model. setFov derives the focal
 * length from the current width, and project divides x and y by depth and shifts them to the
 * screen centre.
 */
package app.camera

import app.geometry.Point3D

class CameraProjector(width: Int, height: Int, usefullView: Boolean) {
    companion object {
        private val DEFAULT_FOV = Math.toRadians(45.0).toFloat()
        /**
         * Scratch arrays shared by all instances and all calls of project.
         */
        private val TMP_ORG = FloatArray(3)
        private val TMP_PRJ = FloatArray(3)
        val defaultFov: Float
            get() = DEFAULT_FOV

        /** The horizontal view angle of the camera in degrees, the one the markers are projected with. */
        fun getViewAngle(): Double = Math.toDegrees(DEFAULT_FOV.toDouble())
    }

    var width: Int = 0
        private set
    var height: Int = 0
        private set
    private var fov: Float = 0.0f
    private var focalLength: Float = 0.0f

    init {
        setSize(width, height, usefullView)
    }

    fun project(orgPoint: Point3D, prjPoint: Point3D, offsetX: Float, offsetY: Float) {
        orgPoint.get(TMP_ORG)
        val w = width
        val h = height
        val focal = focalLength

        // Dividing by -z keeps the sign for points with negative z; focal 100 and point (1, 2, -4)
        // give (25, 50).
        TMP_PRJ[0] = focal * TMP_ORG[0] / -TMP_ORG[2]
        TMP_PRJ[1] = focal * TMP_ORG[1] / -TMP_ORG[2]
        TMP_PRJ[2] = TMP_ORG[2]
        TMP_PRJ[0] = offsetX + TMP_PRJ[0] + w / 2
        // y is subtracted because screen y grows downward, so on 480x320 with no offset, (25, 50)
        // lands at (265, 110).
        TMP_PRJ[1] = offsetY - TMP_PRJ[1] + h / 2
        prjPoint.set(TMP_PRJ)
    }

    fun setSize(newWidth: Int, newHeight: Int, usefullView: Boolean) {
        var newWidth = newWidth
        var newHeight = newHeight

        newWidth = newWidth / 1
        newHeight = newHeight / 1

        width = newWidth
        height = newHeight
    }

    fun setFov(fov: Float) {
        this.fov = fov
        // focalLength stays 0 until this is called, and setSize does not recompute it, so call
        // this after any size change. Width 480 with the default fov gives about 579.
        focalLength = (width / 2).toFloat() / Math.tan((fov / 2).toDouble()).toFloat()
    }

    override fun toString(): String {
        return "CAM(" + width + "," + height + "," + fov + "," + focalLength + ")"
    }
}
