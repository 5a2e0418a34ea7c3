package com.pridavio.monaura.feature.customcurrency

/**
 * Cuts the subject out of a currency picture; isolate returns the trimmed PNG bytes.
 */
interface CurrencySubjectProcessor {
    suspend fun availability(): CurrencySubjectAvailability

    suspend fun isolate(source: ByteArray): ByteArray
}
