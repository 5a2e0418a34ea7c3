/*
 * Reads the image count from the repository's current storage usage report.
 */
package com.pridavio.monaura.feature.settings

import com.pridavio.monaura.core.domain.CustomCurrencyRepository

internal suspend fun customImageCount(repository: CustomCurrencyRepository): Int {
    return repository.storageUsage().imageCount
}
