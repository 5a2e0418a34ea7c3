/*
 * Exposes Pro purchase state as a StateFlow alongside billing actions; submitCode, confirmCodeMove
 * and dismissCodeRedemption default to no-ops, so an implementation need only override the others.
 */
package com.pridavio.monaura

import android.app.Activity

import com.pridavio.monaura.core.domain.ProPlan
import com.pridavio.monaura.core.domain.ProPurchaseState

import kotlinx.coroutines.flow.StateFlow

/** Purchase state and billing actions for Pro. */
interface PurchaseProvider {
    val state: StateFlow<ProPurchaseState>
    fun refresh(loadProducts: Boolean = false)
    fun purchase(activity: Activity, plan: ProPlan)
    fun restore()
    fun manage(activity: Activity)
    fun redeem(activity: Activity)
    fun submitCode(code: String) = Unit
    fun confirmCodeMove() = Unit
    fun dismissCodeRedemption() = Unit
    fun clearMessage()
}
