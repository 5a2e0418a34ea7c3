/*
 * Holds one image both as a Bitmap and as normalized bytes.
 */
package com.pridavio.monaura.feature.customcurrency

import android.graphics.Bitmap

data class PreparedCurrencyImage(
    val bitmap: Bitmap,
    val normalizedBytes: ByteArray,
)
