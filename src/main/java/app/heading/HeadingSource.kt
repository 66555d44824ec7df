package app.heading

/**
 * The orientation of the device (the rotation matrix from the device's axes to east, north and
 * up, 9 values) with the sensors' jitter filtered out: each reading moves the kept value a fifth
 * of the way towards it, so a reading equal to the kept value leaves it as it is.
 */
object HeadingSource {
    private const val SMOOTHING = 0.8f

    private var value: FloatArray? = null

    fun update(orientation: FloatArray) {
        val kept = value
        if (kept == null || kept.size != orientation.size) {
            value = orientation.copyOf()
            return
        }
        for (i in kept.indices) {
            kept[i] = kept[i] * SMOOTHING + orientation[i] * (1 - SMOOTHING)
        }
    }

    fun getValue(): FloatArray = value?.copyOf() ?: FloatArray(9).also { it[0] = 1f; it[4] = 1f; it[8] = 1f }
}
