/*
 * Converts between DurationUnits through TimeUnit.convert, which truncates and saturates at Long
 * limits.
 */
package timeutil

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

internal object TimeConverter {
    fun convert(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit) =
        targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit())
}
