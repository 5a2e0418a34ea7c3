package com.pridavio.monaura.core.database

/**
 * Four write stages in declared order, passed to LedgerWriteFailureInjector.after.
 */
enum class LedgerWriteStage {
    TRANSACTION_WRITTEN,
    RELATIONSHIPS_WRITTEN,
    BALANCES_UPDATED,
    SUMMARY_UPDATED
}
