/*
 * Suspends while the subject processor isolates the pending upload's bytes, then returns the
 * isolated bytes.
 */
package com.pridavio.monaura.feature.customcurrency

internal class IsolateUploadBytesAction(
    private val processor: CurrencySubjectProcessor,
    private val upload: PendingCurrencyUpload,
) {
    suspend operator fun invoke(): ByteArray = processor.isolate(upload.bytes)
}
