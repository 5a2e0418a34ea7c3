/*
 * Reads the image at a URI and passes its bytes to the view model as an upload for one
 * denomination.
 */
package com.pridavio.monaura.feature.customcurrency

import android.content.Context
import android.net.Uri

import com.pridavio.monaura.core.domain.CurrencyDenomination

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UploadCurrencyImageAction(
    private val viewModel: CustomCurrencyViewModel,
    private val denomination: CurrencyDenomination,
    private val context: Context,
    private val uri: Uri,
) {
    suspend operator fun invoke() {
        // Reading runs on the IO dispatcher, and prepareUpload then runs back in the caller's
        // original context.
        val bytes = withContext(Dispatchers.IO) { context.readLimitedBytes(uri) }
        viewModel.prepareUpload(denomination, bytes)
    }
}
