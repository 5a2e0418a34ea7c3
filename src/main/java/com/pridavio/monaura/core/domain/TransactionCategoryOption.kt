/*
 * Describes a category offered as a choice for a transaction, which may sit under a parent
 * category and carry a transaction kind.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.TransactionKind

data class TransactionCategoryOption(
    val id: String,
    val name: String,
    val icon: String,
    val systemIdentifier: String? = null,
    val color: String = "neutral",
    val parentId: String? = null,
    val customIconPath: String? = null,
    val isArchived: Boolean = false,
    val isDeleted: Boolean = false,
    val kind: TransactionKind? = null
) {
    /**
     * A category is selectable only when it is neither deleted nor archived. Both flags default to
     * false, so an option built without them is selectable.
     */
    val isSelectable: Boolean get() = !isDeleted && !isArchived
}
