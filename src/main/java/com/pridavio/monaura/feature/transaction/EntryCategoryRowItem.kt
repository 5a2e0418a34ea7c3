/*
 * Renders one lazy-list row by looking up the category option at index and passing it to content.
 */
package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pridavio.monaura.core.domain.TransactionCategoryOption

@Composable
internal fun EntryCategoryRowItem(
    scope: LazyItemScope,
    index: Int,
    items: List<TransactionCategoryOption>,
    content: @Composable (TransactionCategoryOption) -> Unit
) {
    // Index must lie within items, or the list access throws.
    content(items[index])
}
