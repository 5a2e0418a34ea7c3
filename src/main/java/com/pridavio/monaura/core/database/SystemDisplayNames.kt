/*
 * Gives accounts and categories a display name, resolved by SystemDefaultCatalog from the row's
 * system identifier and stored name.
 */
package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.SystemDefaultCatalog
import java.util.Locale

/**
 * The default locale is read on every call, so the name follows the current language.
 */
fun AccountEntity.displayName(): String =
    SystemDefaultCatalog.accountName(
        identifier = systemIdentifier,
        storedName = storedName,
        language = Locale.getDefault().toLanguageTag(),
    )

fun CategoryEntity.displayName(): String =
    SystemDefaultCatalog.categoryName(
        identifier = systemIdentifier,
        storedName = storedName,
        language = Locale.getDefault().toLanguageTag(),
    )
