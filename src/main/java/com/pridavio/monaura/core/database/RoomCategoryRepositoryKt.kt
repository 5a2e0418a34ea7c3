/*
 * Maps stored category rows to the domain's managed category model and raises category repository
 * failures. The mapping uses the display name rather than the raw name.
 */
package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.CategoryFailureReason
import com.pridavio.monaura.core.domain.CategoryRepositoryException
import com.pridavio.monaura.core.domain.ManagedCategory
import com.pridavio.monaura.core.domain.ManagedCategoryType

internal fun CategoryEntity.toManaged(): ManagedCategory = ManagedCategory(
    id = id,
    name = displayName(),
    systemIdentifier = systemIdentifier,
    type = ManagedCategoryType.entries
        .first { it.storageValue == transactionType },
    icon = icon,
    color = color,
    parentId = parentCategoryId,
    sortOrder = sortOrder,
    isBuiltIn = isBuiltIn,
    customIconPath = customIconPath,
)

internal fun failure(reason: CategoryFailureReason, message: String): Nothing =
    throw CategoryRepositoryException(reason, message)
