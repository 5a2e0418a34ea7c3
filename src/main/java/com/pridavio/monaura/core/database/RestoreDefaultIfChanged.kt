package com.pridavio.monaura.core.database

// Puts the previous default account back when the archive change did not persist;
// any error here is attached to the original failure.
internal suspend fun RoomAccountRepository.restoreDefaultIfChanged(
    failure: Exception,
    accountId: String,
    wasArchived: Boolean,
    defaultAccountId: String?,
) {
    // Errors here become suppressed, so the original failure stays primary.
    runCatching {
        val entity = database.ledgerDao().account(accountId)
        // The old default is written back only when the account is gone or its flag differs from
        // wasArchived.
        if (entity == null || entity.isArchived != wasArchived) {
            defaultAccountStore.write(defaultAccountId)
        }
    }.onFailure(failure::addSuppressed)
}
