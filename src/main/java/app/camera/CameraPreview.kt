/*
 * Shows a live camera preview on a SurfaceView, driven by its surface callbacks. surfaceCreated
 * opens the camera and binds it to the holder. surfaceChanged picks a preview size close to the
 * surface's shape and restarts the preview, and surfaceDestroyed stops and releases the camera.
 * The camera lives in a companion field, so every instance shares it, and each callback logs its
 * own exceptions instead of propagating them.
 */
package app.camera

import android.content.Context
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

class CameraPreview(context: Context) : SurfaceView(context), SurfaceHolder.Callback {
    private val tag = CameraPreview::class.java.simpleName

    companion object {
        /**
         * Null whenever no camera is held; surfaceCreated sets it, and release or failure clears
         * it.
         */
        private var camera: Camera? = null
    }

    init {
        try {
            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            holder.addCallback(this)
        } catch (e: Exception) {
            val err = Log.getStackTraceString(e)
            Log.e(tag, err)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, surfaceWidth: Int, surfaceHeight: Int) {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.
        try {
            // If surfaceCreated failed, camera is null here, so the !! throws and the outer catch
            // only logs it.
            val parameters = camera!!.parameters
            var width = surfaceWidth
            var height = surfaceHeight
            try {
                val list =
                    CameraCompat.getSupportedPreviewSizes(parameters)
                val surfaceRatio = width.toFloat() / height
                var ratio = 0.0f
                var dr: Float
                var candidateWidth = 0
                var candidateHeight = 0
                // Keeps a candidate only when its ratio is at least the last kept ratio, its width
                // fits the surface and it is no narrower than the kept one, so the result depends
                // on list order. For an 800x480 surface with 640x480, 800x480 and 1280x720 in that
                // order, 640x480 is kept, then 800x480, and 1280x720 is rejected as too wide.
                for (cndt_previewSiz in list!!) {
                    val cndt_width = cndt_previewSiz.width
                    val cndt_height = cndt_previewSiz.height
                    val cndt_ratio = cndt_width.toFloat() / cndt_height.toFloat()
                    dr = surfaceRatio - cndt_ratio
                    if (dr <= surfaceRatio - ratio) {
                        if (cndt_width <= width) {
                            if (cndt_width >= candidateWidth) {
                                candidateWidth = cndt_width
                                candidateHeight = cndt_height
                                ratio = cndt_width.toFloat() / cndt_height.toFloat()
                            }
                        }
                    } // if
                } // for loop
                width = candidateWidth
                height = candidateHeight
                // When no size qualified, the candidate stays 0x0 and a fixed 480x320 is used. The
                // catch below uses the same size if the list is null or anything else throws.
                if (width == 0 || height == 0) {
                    width = 480
                    height = 320
                }
                parameters.setPreviewSize(width, height)
            } catch (e: Exception) {
                width = 480
                height = 320
                parameters.setPreviewSize(width, height)
            }

            // The new parameters are applied while the preview is stopped, then the preview
            // restarts at the chosen size.
            camera!!.stopPreview()
            camera!!.parameters = parameters
            camera!!.startPreview()
        } catch (e: Exception) {
            val err = Log.getStackTraceString(e)
            Log.e(tag, err)
        }

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // release any camera still held
            if (camera != null) {
                try {
                    // A camera still held from an earlier surface is stopped and released first.
                    // Each step is guarded separately, so a failing stopPreview does not skip
                    // release.
                    camera!!.stopPreview()
                } catch (e: Exception) {
                    val err = Log.getStackTraceString(e)
                    Log.e(tag, err)
                }

                try {
                    camera!!.release()
                } catch (e: Exception) {
                    val err = Log.getStackTraceString(e)
                    Log.e(tag, err)
                }

                camera = null
            }

            camera = Camera.open()
            camera!!.setPreviewDisplay(holder)

        } catch (e: Exception) {
            // If open or setPreviewDisplay fails, any camera that was opened is released and the
            // field reset, so later callbacks see no camera.
            try {
                // release any camera still held
                if (camera != null) {
                    try {
                        camera!!.stopPreview()
                    } catch (e2: Exception) {
                        val err = Log.getStackTraceString(e2)
                        Log.e(tag, err)
                    }

                    try {
                        camera!!.release()
                    } catch (e2: Exception) {
                        val err = Log.getStackTraceString(e2)
                        Log.e(tag, err)
                    }

                    camera = null
                }
            } catch (e3: Exception) {
                val err = Log.getStackTraceString(e3)
                Log.e(tag, err)
            }

        }

    }

    /**
     * Callback for destruction.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // We called setPreviewDisplay(surface) to set the surface the camera
        // should use
        // so we can ignore the param
        // Surface will be destroyed when we return, so stop the preview.
        try {
            // release any camera still held
            if (camera != null) {
                try {
                    camera!!.stopPreview()
                } catch (e: Exception) {
                    val err = Log.getStackTraceString(e)
                    Log.e(tag, err)
                }

                try {
                    camera!!.release()
                } catch (e: Exception) {
                    val err = Log.getStackTraceString(e)
                    Log.e(tag, err)
                }

                camera = null
            }
        } catch (e: Exception) {
            val err = Log.getStackTraceString(e)
            Log.e(tag, err)
        }

    }

}
