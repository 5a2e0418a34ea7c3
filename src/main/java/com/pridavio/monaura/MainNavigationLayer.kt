/*
 * Navigation layers; declaration order matters, since topNavigationLayer treats a higher ordinal
 * as the layer on top.
 */
package com.pridavio.monaura

enum class MainNavigationLayer {
    MAIN,
    CALENDAR,
    SETTINGS,
    CATEGORIES,
    ACCOUNTS,
    BUDGETS,
    HISTORY,
    TRANSACTION,
    TRANSACTION_CATEGORIES,
    EARNINGS,
    RECEIPT,
    STARTUP,
    CUSTOM_CURRENCY,
    PRO,
    LOCKED
}
