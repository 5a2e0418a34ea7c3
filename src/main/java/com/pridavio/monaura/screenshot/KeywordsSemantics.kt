/*
 * Sets the semantics content description to the rule's keywords joined by " · ", so keywords a and
 * b read "a · b".
 */
package com.pridavio.monaura.screenshot

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class KeywordsSemantics(private val rule: ScreenshotRule) {
    operator fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = rule.keywords.joinToString(" · ")
    }
}
