package com.pridavio.monaura.feature.customcurrency

import androidx.compose.runtime.saveable.Saver
import com.pridavio.monaura.core.model.CurrencyCode

/**
 * The selected currency and the pending upload's draft file, kept across recreation.
 */
class CurrencyUploadDraftCheckpoint(
    var currency: CurrencyCode,
    var sourcePath: String? = null,
    var denominationId: String? = null,
) {
    companion object {
        val Saver: Saver<CurrencyUploadDraftCheckpoint, ArrayList<String?>> = Saver(
            save = { arrayListOf(it.currency.name, it.sourcePath, it.denominationId) },
            restore = { CurrencyUploadDraftCheckpoint(CurrencyCode.valueOf(it[0]!!), it[1], it[2]) },
        )
    }
}
