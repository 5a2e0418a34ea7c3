/*
 * Waits 200 ms, then asks the given BringIntoViewRequester to scroll its target into view.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

class BackupPasswordBringIntoView(
    private val bring: BringIntoViewRequester,
) {
    suspend fun execute() {
        delay(200)
        bring.bringIntoView()
    }
}
