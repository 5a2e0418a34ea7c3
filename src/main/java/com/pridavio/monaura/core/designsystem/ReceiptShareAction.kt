/*
 * Holds a context and a bitmap, so a caller can share the receipt by invoking the object as a
 * suspend function.
 */
package com.pridavio.monaura.core.designsystem

import android.content.Context
import android.graphics.Bitmap

internal class ReceiptShareAction(private val context: Context, private val bitmap: Bitmap) {
    suspend operator fun invoke() {
        ReceiptImageShare.share(context, bitmap)
    }
}
