/*
 * Enumerates three amount focus states: one single amount, or source and target.
 */
package com.pridavio.monaura.feature.transaction

enum class TransactionAmountFocus {
    SINGLE,
    SOURCE,
    TARGET,
}
