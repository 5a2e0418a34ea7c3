/*
 * Disposal result that recycles the strip bitmap when the effect leaves. It skips the recycle when
 * strip is the very same object as bitmap.
 */
package com.pridavio.monaura.core.designsystem

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

internal class StripRecycleEffect(
    private val strip: Bitmap,
    private val bitmap: Bitmap,
) : DisposableEffectResult {
    override fun dispose() {
        if (strip !== bitmap) strip.recycle()
    }
}
