package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.GridView

/** One row per created name; accounts get a card icon, anything else a grid icon. */
internal fun LazyListScope.csvNameItems(title: Int, names: List<String>) {
    // The icon is picked by comparing resource ids, so only R.string.csv_new_accounts gets the
    // card icon; an empty list adds nothing.
    itemsIndexed(names) { index, name ->
        CsvResultRow(
            name,
            if (title == R.string.csv_new_accounts) Icons.Rounded.CreditCard else Icons.Rounded.GridView,
            index == 0,
            index == names.lastIndex,
        )
    }
}
