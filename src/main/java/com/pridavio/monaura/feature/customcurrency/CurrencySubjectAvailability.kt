/*
 * Three states: usable now, usable after a download, or not usable.
 */
package com.pridavio.monaura.feature.customcurrency

enum class CurrencySubjectAvailability {
    READY,
    DOWNLOAD_REQUIRED,
    UNAVAILABLE,
}
