/*
 * Form fields of a transaction, each with the string stored for it and a flag for transfer
 * availability.
 */
package com.pridavio.monaura.core.domain

enum class TransactionFieldType(val storageValue: String) {
    ACCOUNT("account"),
    CURRENCY("currency"),
    DATE("date"),
    TAGS("tag"),
    IMAGES("image"),
    NOTE("note"),
    EXCLUDE_STATISTICS("excludeStat"),
    EXCLUDE_BUDGET("excludeBudget"),
    ;

    val availableInTransfer: Boolean get() = this == DATE || this == NOTE

    companion object {
        /**
         * Follows declaration order, so reordering the constants changes this default.
         */
        val defaultOrder: List<TransactionFieldType> = entries.toList()
    }
}
