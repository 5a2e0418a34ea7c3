/*
 * Room join-table entity linking transactions to tags: the composite primary key admits each
 * transaction–tag pair once, and each column is a foreign key to the id of its parent table.
 */
package com.pridavio.monaura.core.database

import androidx.room.Entity
import androidx.room.ForeignKey

@Entity(
    tableName = "transaction_tags",
    primaryKeys = ["transactionId", "tagId"],
    foreignKeys = [
        ForeignKey(entity = TransactionEntity::class, parentColumns = ["id"], childColumns = ["transactionId"]),
        ForeignKey(entity = TagEntity::class, parentColumns = ["id"], childColumns = ["tagId"]),
    ],
)
data class TransactionTagCrossRef(
    val transactionId: String,
    val tagId: String,
)
