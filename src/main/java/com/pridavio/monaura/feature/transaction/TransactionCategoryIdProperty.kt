/*
 * Indexing this object with a category option, as in TransactionCategoryIdProperty[option],
 * returns that option's id.
 */
package com.pridavio.monaura.feature.transaction

import com.pridavio.monaura.core.domain.TransactionCategoryOption

internal object TransactionCategoryIdProperty {
    operator fun get(option: TransactionCategoryOption): String = option.id
}
