/*
 * Contract for custom images per denomination: lookups by denomination or currency and the storage
 * tally are synchronous, while saving, deleting and resetting suspend and report success as a
 * Boolean.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.CurrencyCode

interface CustomCurrencyRepository {
    fun imagePath(denomination: CurrencyDenomination): String?

    fun customizedIds(currency: CurrencyCode): Set<String>

    fun storageUsage(): CustomCurrencyStorageUsage

    suspend fun saveImage(
        denomination: CurrencyDenomination,
        sourceBytes: ByteArray,
        preservingTransparency: Boolean = false,
    ): Boolean

    suspend fun deleteImage(denomination: CurrencyDenomination): Boolean

    suspend fun resetAll(): Boolean
}
