/*
 * Reasons a category operation can fail, such as a duplicate name or an incomplete order.
 */
package com.pridavio.monaura.core.domain

enum class CategoryFailureReason {
    INVALID_NAME,
    DUPLICATE_NAME,
    CATEGORY_NOT_FOUND,
    PARENT_NOT_FOUND,
    INVALID_PARENT,
    PARENT_UNAVAILABLE,
    CATEGORY_HAS_TRANSACTIONS,
    INCOMPLETE_ORDER,
}
