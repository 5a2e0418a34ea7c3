/*
 * Immutable snapshot of the Pro purchase screen: offered plans, sales channel, membership, price
 * text per plan, and flags for loading, busy and error states.
 */
package com.pridavio.monaura.core.domain

data class ProPurchaseState(
    val plans: Set<ProPlan>,
    val channel: ProSalesChannel = ProSalesChannel.GOOGLE_PLAY,
    val supportsRedemption: Boolean = false,
    val supportsSubscriptionManagement: Boolean = false,
    val membership: ProMembership? = null,
    val prices: Map<ProPlan, String> = emptyMap(),
    val checkingMembership: Boolean = true,
    val loadingProducts: Boolean = true,
    val membershipUnavailable: Boolean = false,
    val busy: Boolean = false,
    val message: ProPurchaseMessage? = null,
    val codeRedemption: ProCodeRedemption = ProCodeRedemption(),
)
