/*
 * Looks up Camera.Parameters.getSupportedPreviewSizes and Display.getRotation through reflection
 * once, when the object is first used. It exposes the preview-size call, rethrowing exceptions
 * from inside the reflected call without their reflection wrapper.
 */
package app.camera

import android.hardware.Camera
import android.util.Log
import android.view.Display
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object CameraCompat {
    private var getSupportedPreviewSizesMethod: Method? = null
    private var getRotationMethod: Method? = null

    init {
        initMethods()
    }

    private val TAG = "CameraCompatibility"

    /*
     * looks up the methods to use through JVM reflection
     */
    private fun initMethods() {
        try {
            getSupportedPreviewSizesMethod =
                Camera.Parameters::class.java.getMethod("getSupportedPreviewSizes")
            // This runs only after the first lookup succeeds, so a NoSuchMethodException leaves
            // every field not yet assigned at null.
            getRotationMethod = Display::class.java.getMethod("getRotation")
        } catch (nsme: NoSuchMethodException) {
            // eat it
        }
    }

    /**
     * Calls [Camera.Parameters.getSupportedPreviewSizes] through reflection.
     *
     * Returns null if the call yields no result or the method cannot be accessed.
     */
    fun getSupportedPreviewSizes(params: Camera.Parameters): List<Camera.Size>? {
        try {
            val result = getSupportedPreviewSizesMethod!!.invoke(params)
            return if (result != null) result as List<Camera.Size> else null
        } catch (e: InvocationTargetException) {
            // Unwraps the exception thrown inside the invoked method, so callers see the original
            // RuntimeException or Error. Checked causes are wrapped in a new RuntimeException.
            val cause = e.cause
            if (cause is RuntimeException) {
                throw cause
            } else if (cause is Error) {
                throw cause
            } else {
                throw RuntimeException(e)
            }
        } catch (e: IllegalAccessException) {
            // Access failures are logged and reported as null, the same as a null result.
            Log.e(TAG, Log.getStackTraceString(e))
            return null
        }

    }
}
