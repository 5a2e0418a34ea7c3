/*
 * Outcome messages for purchase, restore, code redemption and license changes.
 */
package com.pridavio.monaura.core.domain

enum class ProPurchaseMessage {
    PENDING,
    FAILED,
    NO_PURCHASE,
    RESTORED,
    SWITCH_SCHEDULED,
    CODE_REDEEMED,
    LICENSE_MIGRATED,
    LICENSE_REFUNDED,
    LICENSE_REVOKED,
}
