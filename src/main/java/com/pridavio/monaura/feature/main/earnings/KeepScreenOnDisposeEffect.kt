/*
 * When the Compose effect is disposed, sets the view's keep-screen-on flag back to the value saved
 * before the effect started.
 */
package com.pridavio.monaura.feature.main.earnings

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposeEffect(
    private val hostView: View,
    private val previousKeepScreenOn: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        hostView.keepScreenOn = previousKeepScreenOn
    }
}
