/*
 * Names the sheets the entry screen can show, one per field it edits.
 */
package com.pridavio.monaura.feature.transaction

enum class EntrySheet {
    SOURCE_ACCOUNT,
    DESTINATION_ACCOUNT,
    SOURCE_CURRENCY,
    DESTINATION_CURRENCY,
    DATE,
    TAGS,
    IMAGES,
    NOTE
}
