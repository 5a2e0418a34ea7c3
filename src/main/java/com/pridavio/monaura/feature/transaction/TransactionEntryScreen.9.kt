package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.domain.TransactionCategoryOption

// Lays out category options in a scrollable row, switching to a lazy row
// when there are many of them.
@Composable
private fun EntryCategoryRow(
    categories: List<TransactionCategoryOption>,
    modifier: Modifier,
    spacing: Dp,
    content: @Composable (TransactionCategoryOption) -> Unit
) {
    // Up to 12 categories are all composed eagerly in a plain scrolling Row; above that, LazyRow
    // composes only the visible items.
    if (categories.size <= 12) {
        val scrollState = rememberScrollState()
        Row(
            modifier = modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            // Keying by id keeps each category's composition state attached to it when the list is
            // reordered or filtered.
            categories.forEach { category ->
                key(category.id) {
                    content(category)
                }
            }
        }
    } else {
        LazyRow(
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(spacing)
        ) {
            // LazyRow rejects duplicate keys at runtime, so category ids must be unique within the
            // list.
            items(
                categories,
                key = { category -> category.id }
            ) { category ->
                content(category)
            }
        }
    }
}
