package maps.wrapper

import android.util.Log

/**
 * Runs one call into a map library. The app builds Google's and Huawei's objects side by side,
 * and on a given phone only one of the two libraries works: a call into the other one throws, and
 * gives null here.
 */
fun <T> MapsWrapper(call: () -> T): T? {
    return try {
        call()
    } catch (e: Exception) {
        Log.w("MapsWrapper", "map library call failed: $e")
        null
    }
}

/**
 * For a value that neither map library gave.
 */
fun throwMapsError(): Nothing {
    throw IllegalStateException("Neither map library gave a value")
}
