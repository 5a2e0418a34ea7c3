/*
 * Reverses a batch soft-deletion described by a token, failing with TransactionBatchException when
 * the token has expired or any entry has changed since. Every entry and its transfer or settlement
 * partners are checked before any entry is passed to setSingleDeleted.
 */
package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.TransactionBatchDeletion
import com.pridavio.monaura.core.domain.TransactionBatchException
import java.time.Instant
import kotlin.math.max

internal suspend fun LedgerWriter.undoBatchDeletionSteps(
    at: Instant,
    token: TransactionBatchDeletion,
) {
    // Expiry is exclusive, so an undo exactly at expiresAt still proceeds.
    if (at.toEpochMilli() > token.expiresAt) throw TransactionBatchException("expired")
    val dao = database.ledgerDao()
    // Every entry must still be in the exact soft-deleted state the batch left it in.
    val values = token.ids.map { id ->
        val entity = dao.transaction(id) ?: throw TransactionBatchException("changed")
        entity.takeIf { it.isSoftDeleted && it.deletedAtEpochMillis == token.deletedAt && it.updatedAtEpochMillis == token.deletedAt }
            ?: throw TransactionBatchException("changed")
    }
    // Linked entries must all belong to the same batch.
    values.forEach { entity ->
        val group = if (entity.kind == "transfer") {
            val pair = dao.transferPair(requireNotNull(entity.transferGroupId))
            validateTransferPair(dao, pair)
            pair
        } else {
            settlementPair(dao, entity)
        }
        if (group.any { it.id !in token.ids }) throw TransactionBatchException("changed")
    }
    // The undo time is kept past the deletion time; for example, at 1000 with deletedAt 1000 it
    // uses 1001.
    values.forEach { entity ->
        setSingleDeleted(dao, entity, null, Instant.ofEpochMilli(max(at.toEpochMilli(), token.deletedAt + 1)))
    }
}
