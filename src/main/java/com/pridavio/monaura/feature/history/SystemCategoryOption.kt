/*
 * Pairs a system transaction filter with an Int label and an icon string.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.SystemTransactionFilter

private data class SystemCategoryOption(val filter: SystemTransactionFilter, val label: Int, val icon: String)
