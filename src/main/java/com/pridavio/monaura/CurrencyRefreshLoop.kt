/*
 * Collects the app's currency refresh versions through a RefreshKeyCollector bound to refreshKey.
 */
package com.pridavio.monaura

import androidx.compose.runtime.MutableIntState

suspend fun collectCurrencyRefresh(app: MonauraApplication, refreshKey: MutableIntState) {
    app.currencyRefreshVersion.collect(RefreshKeyCollector(refreshKey))
}
