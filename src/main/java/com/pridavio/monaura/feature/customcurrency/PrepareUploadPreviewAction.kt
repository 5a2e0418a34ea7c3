/*
 * Prepares the pending upload's bytes as a currency image, returning any thrown failure inside the
 * Result.
 */
package com.pridavio.monaura.feature.customcurrency

import kotlin.Result

internal class PrepareUploadPreviewAction(
    private val upload: PendingCurrencyUpload,
) {
    operator fun invoke(): Result<PreparedCurrencyImage> = runCatching {
        upload.bytes.prepareCurrencyImage()
    }
}
