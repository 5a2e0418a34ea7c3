/*
 * Adapts a TextMatcher into a two-string predicate by passing source and candidate straight to its
 * contains check.
 */
package com.pridavio.monaura.screenshot

private class ScreenshotParserAccountContains(private val matcher: ScreenshotParser.TextMatcher) : (String, String) -> Boolean {
    override fun invoke(source: String, candidate: String): Boolean = matcher.contains(source, candidate)
}
