/*
 * Runs one APK download at a time in the given scope and publishes its course as a state flow:
 * Idle, Downloading with progress, Verifying, then Ready with the file or Failed with a reason. A
 * generation counter, raised by start and cancel, lets callbacks from a superseded request drop
 * their writes. reject marks a release Failed without touching the job.
 */
package com.pridavio.monaura.update

import com.pridavio.monaura.update.ChinaTransferState.Downloading
import com.pridavio.monaura.update.ChinaTransferState.Failed
import com.pridavio.monaura.update.ChinaTransferState.Idle
import com.pridavio.monaura.update.ChinaTransferState.Ready
import com.pridavio.monaura.update.ChinaTransferState.Verifying
import com.pridavio.monaura.update.UpdateDownloadFailure.INVALID_PACKAGE
import com.pridavio.monaura.update.UpdateDownloadFailure.NETWORK
import com.pridavio.monaura.update.UpdateDownloadFailure.STORAGE
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ChinaUpdateTransfer(
    private val scope: CoroutineScope,
    private val downloader: ChinaApkDownloader,
) {
    private val mutableState = MutableStateFlow<ChinaTransferState>(Idle)
    val state: StateFlow<ChinaTransferState> = mutableState.asStateFlow()
    // Bumped on every start and cancel so callbacks from an older request no longer touch the state.
    @Volatile private var generation = 0
    private var job: Job? = null

    fun start(release: ChinaRelease) {
        // A start while a download is still active is ignored rather than queued.
        if (job?.isActive == true) return
        // The previous, finished or cancelled job is joined before downloading, so an old request
        // still unwinding after cancel never overlaps the new one.
        val superseded = job
        val currentGeneration = ++generation
        // Set before launching so collectors see Downloading at progress 0 at once.
        mutableState.value = Downloading(release, 0)
        job = scope.launch {
            superseded?.join()
            try {
                val file = downloader.download(
                    release,
                    { progress -> if (generation == currentGeneration) mutableState.value = Downloading(release, progress) },
                    { if (generation == currentGeneration) mutableState.value = Verifying(release) },
                )
                if (generation == currentGeneration) mutableState.value = Ready(release, file)
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of being reported as a
                // network failure.
                throw cancelled
            } catch (cause: Exception) {
                // Any exception besides the two dedicated types, such as a dropped connection, is
                // reported as NETWORK.
                if (generation == currentGeneration) mutableState.value = Failed(
                    release,
                    when (cause) {
                        is InvalidUpdate -> INVALID_PACKAGE
                        is UpdateStorageFull -> STORAGE
                        else -> NETWORK
                    },
                )
            }
        }
    }

    fun reject(release: ChinaRelease) {
        mutableState.value = Failed(release, INVALID_PACKAGE)
    }

    fun cancel() {
        // Raised first, so the old job's late progress, Ready or Failed writes are dropped even
        // before its cancellation takes effect.
        generation++
        job?.cancel()
        val connection = downloader.detachConnection()
        // The detached connection is closed on the IO dispatcher, off the caller's thread.
        scope.launch(Dispatchers.IO) { connection?.disconnect() }
        mutableState.value = Idle
    }
}
