/*
 * Tests whether the regex matches anywhere in the text, not only the whole text.
 */
package com.pridavio.monaura.screenshot

private class ScreenshotParserHasCurrency(private val regex: Regex) : (CharSequence) -> Boolean {
    override fun invoke(text: CharSequence): Boolean = regex.containsMatchIn(text)
}
