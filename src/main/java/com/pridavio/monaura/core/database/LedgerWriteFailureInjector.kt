/*
 * Suspending hook that an implementation runs for a given LedgerWriteStage.
 */
package com.pridavio.monaura.core.database

interface LedgerWriteFailureInjector {
    suspend fun after(stage: LedgerWriteStage)
}
