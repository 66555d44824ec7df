/*
 * Extension functions on Long that scale milliseconds to nanoseconds and pack a value with a low
 * tag bit before passing it to PackedTime.of.
 */
package timeutil

fun Long.toNanos(): Long {
    return millisToNanos(this)
}

fun Long.encodeMillis(): Long {
    return encodeMillisRaw(this)
}

fun Long.encodeNanos(nanoOfMilli: Int): Long {
    return encodeNanosRaw(this, nanoOfMilli)
}

private fun millisToNanos(millis: Long): Long {
    return millis * 1000000
}

private fun encodeNanosRaw(storedMilli: Long, nanoOfMilli: Int): Long {
    // Tag bit 0 marks nanosecond precision; for example, storedMilli 2 and nanoOfMilli 5 give
    // 2000005 shl 1 = 4000010.
    val packedMillis = ((millisToNanos(storedMilli) + nanoOfMilli.toLong()) shl 1) + 0L
    return PackedTime.of(packedMillis)
}

private fun encodeMillisRaw(forDisplayMilli: Long): Long {
    // Tag bit 1 marks milliseconds; for example, 3 becomes 7.
    val packedMillis = (forDisplayMilli shl 1) + 1L
    return PackedTime.of(packedMillis)
}
