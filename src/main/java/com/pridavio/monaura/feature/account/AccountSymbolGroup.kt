/*
 * A titled list of account symbols; the title is a string resource id.
 */
package com.pridavio.monaura.feature.account

import androidx.annotation.StringRes

data class AccountSymbolGroup(
    @param:StringRes val title: Int,
    val symbols: List<AccountSymbol>,
)
