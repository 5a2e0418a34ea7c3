/*
 * Value holder for byte, render and file-read counts, compared field by field.
 */
package com.pridavio.monaura.core.designsystem

data class TransactionCashStatistics(
    val compositeBytes: Int,
    val artworkBytes: Int,
    val renders: Int,
    val fileReads: Int
)
