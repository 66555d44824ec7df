package timeutil

internal object TimeConverter {
    /**
     * Called on the target unit, with value read in sourceUnit.
     */
    fun convert(value: Long, sourceUnit: TimeUnitSpec, targetUnit: TimeUnitSpec) =
        targetUnit.timeUnit.convert(value, sourceUnit.timeUnit)
}
