/*
 * Orders pairs by their Int second value, largest first; equal values compare as zero.
 */
package com.pridavio.monaura.screenshot

internal class ScreenshotParserAccountDescending : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = compareValues(b.second, a.second)
}
