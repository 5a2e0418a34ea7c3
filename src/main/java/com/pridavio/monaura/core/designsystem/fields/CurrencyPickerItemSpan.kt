/*
 * Lets a per-currency span function serve as the grid's per-index span. It looks up items[index]
 * and passes the same span scope through, so index must be within items.
 */
package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.pridavio.monaura.core.model.CurrencyCode

class CurrencyPickerItemSpan(
    private val span: (LazyGridItemSpanScope, CurrencyCode) -> GridItemSpan,
    private val items: List<CurrencyCode>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
