/*
 * Categories are selectable only if they and any parent are live.
 */
package com.pridavio.monaura.core.database

fun CategoryEntity.isSelectable(parent: CategoryEntity?) =
    !isDeleted && !isArchived && (parentCategoryId == null || parent != null && !parent.isDeleted && !parent.isArchived)
