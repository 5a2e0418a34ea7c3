/*
 * Adapts the repository's image path query into a function from denomination to path, passing back
 * the repository's nullable answer unchanged.
 */
package com.pridavio.monaura.feature.customcurrency

import com.pridavio.monaura.core.domain.CurrencyDenomination
import com.pridavio.monaura.core.domain.CustomCurrencyRepository

internal class ImagePathLookup(
    private val repository: CustomCurrencyRepository,
) : (CurrencyDenomination) -> String? {
    override fun invoke(denomination: CurrencyDenomination): String? = repository.imagePath(denomination)
}
