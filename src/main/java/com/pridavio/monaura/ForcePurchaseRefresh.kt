package com.pridavio.monaura

private fun forcePurchaseRefresh(app: MonauraApplication) {
    // Passes true, unlike the periodic loop, which calls refresh without arguments.
    app.purchases.refresh(true)
}
