/*
 * Lists what the update checker reports: idle, checking, up to date, failed, an available release
 * marked manual, or no browser.
 */
package com.pridavio.monaura.update

internal sealed interface ChinaUpdateState {
    data object Idle : ChinaUpdateState
    data object Checking : ChinaUpdateState
    data object Current : ChinaUpdateState
    data object Failed : ChinaUpdateState
    data class Available(
        val release: ChinaRelease,
        val manual: Boolean,
    ) : ChinaUpdateState
    data object BrowserUnavailable : ChinaUpdateState
}
