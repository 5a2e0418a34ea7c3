/*
 * Maps a category to its id, used as the stable list key for archived categories.
 */
package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.domain.ManagedCategory

internal object ArchivedCategoryKeySelector : (ManagedCategory) -> String {
    override fun invoke(category: ManagedCategory): String = category.id
}
