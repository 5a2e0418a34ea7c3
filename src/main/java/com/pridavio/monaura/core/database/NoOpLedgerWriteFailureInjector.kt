/*
 * Provides a ledger write failure injector whose hook ignores every write stage.
 */
package com.pridavio.monaura.core.database

internal object NoOpLedgerWriteFailureInjector : LedgerWriteFailureInjector {
    override suspend fun after(stage: LedgerWriteStage) = Unit
}
