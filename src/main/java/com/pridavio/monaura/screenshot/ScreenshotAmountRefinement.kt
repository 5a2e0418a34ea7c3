/*
 * Checks a number read from a screenshot against repeated readings of it: a value is returned only
 * when the original holds exactly one number and at least two readings with the same digits parse
 * to one value; differing parses set the second flag instead.
 */
package com.pridavio.monaura.screenshot

internal object ScreenshotAmountRefinement {
    private val unambiguousInteger = Regex("""[-+−]?\d+(?:[.,'’\u00A0\u202F ]\d+)*""")

    fun consensus(original: String, readings: List<String>): ScreenshotRefinedAmount {
        // Only digits are kept, so sign and separators do not stop a reading from matching; zero
        // or several numbers in the original give an empty, unflagged result.
        val originalInteger = unambiguousInteger.findAll(original).singleOrNull()?.value
            ?.filter(Char::isDigit)
            ?: return ScreenshotRefinedAmount(null, false)

        // Only readings whose digits agree with the original are parsed and compared.
        val refined = readings.mapNotNull { reading ->
            unambiguousInteger.findAll(reading).singleOrNull()?.value
                ?.takeIf { value -> value.filter(Char::isDigit) == originalInteger }
                ?.let(ScreenshotParser::decimal)
                ?.stripTrailingZeros()
                ?.toPlainString()
        }
        return when {
            // A single matching reading is too few to count as agreement, so nothing is returned
            // or flagged.
            refined.size < 2 -> ScreenshotRefinedAmount(null, false)
            refined.distinct().size == 1 -> ScreenshotRefinedAmount(refined.first(), false)
            else -> ScreenshotRefinedAmount(null, true)
        }
    }
}
