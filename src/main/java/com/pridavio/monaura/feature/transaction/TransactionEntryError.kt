/*
 * Enumerates the error values transaction entry can report, covering loading, amount and field
 * validation, saving, tags and attachments.
 */
package com.pridavio.monaura.feature.transaction

enum class TransactionEntryError {
    PRO_REQUIRED,
    LOAD_FAILED,
    INVALID_AMOUNT,
    UNRESOLVED_EXPRESSION,
    MISSING_ACCOUNT,
    MISSING_DESTINATION,
    MISSING_CATEGORY,
    MISSING_EXCHANGE_RATE,
    SAVE_FAILED,
    TAG_INVALID_NAME,
    TAG_DUPLICATE,
    TAG_CREATE_FAILED,
    ATTACHMENT_LIMIT,
    ATTACHMENT_IMPORT_FAILED,
}
