/*
 * Number of stored custom images and their combined size in bytes.
 */
package com.pridavio.monaura.core.domain

data class CustomCurrencyStorageUsage(
    val imageCount: Int,
    val totalBytes: Long,
)
