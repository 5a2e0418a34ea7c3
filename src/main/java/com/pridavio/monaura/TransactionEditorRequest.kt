/*
 * Carries a source id and a flag saying whether to copy that source.
 */
package com.pridavio.monaura

data class TransactionEditorRequest(
    val sourceId: String,
    val copySource: Boolean,
)
