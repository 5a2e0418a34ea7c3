/*
 * Describes a release download's progress: idle, downloading with a byte count, verifying, ready
 * with its file, or failed with a reason.
 */
package com.pridavio.monaura.update

import java.io.File

internal sealed interface ChinaTransferState {
    data object Idle : ChinaTransferState
    data class Downloading(val release: ChinaRelease, val bytes: Long) : ChinaTransferState
    data class Verifying(val release: ChinaRelease) : ChinaTransferState
    data class Ready(val release: ChinaRelease, val file: File) : ChinaTransferState
    data class Failed(
        val release: ChinaRelease,
        val reason: UpdateDownloadFailure,
    ) : ChinaTransferState
}
