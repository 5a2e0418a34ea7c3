/*
 * Exposes the application's custom currency repository by delegating all calls to it.
 */
package com.pridavio.monaura

import com.pridavio.monaura.core.domain.CustomCurrencyRepository

internal class ArtworkCurrencyRepository(
    application: MonauraApplication
) : CustomCurrencyRepository by application.customCurrencyRepository
