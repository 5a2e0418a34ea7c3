/*
 * Triggers a purchase refresh with its boolean argument set to true.
 */
package com.pridavio.monaura

internal fun forcePurchaseRefresh(app: MonauraApplication) {
    app.purchases.refresh(true)
}
