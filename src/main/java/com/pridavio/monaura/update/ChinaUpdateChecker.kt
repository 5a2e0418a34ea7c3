/*
 * Checks for a newer release through the injected fetch function and publishes the outcome as a
 * ChinaUpdateState. check() starts at most one fetch at a time, and its result is judged against
 * the installed version, the SDK level and any snooze. A generation counter, bumped by each launch
 * and by dismiss(), lets late results be dropped. dismiss() can snooze the offered version for
 * seven days.
 */
package com.pridavio.monaura.update

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ChinaUpdateChecker(
    private val scope: CoroutineScope,
    private val preferences: UpdatePreferences,
    private val installedVersion: Int,
    private val sdk: Int,
    private val fetch: suspend () -> ChinaRelease,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val mutableState = MutableStateFlow<ChinaUpdateState>(ChinaUpdateState.Idle)
    val state: StateFlow<ChinaUpdateState> = mutableState.asStateFlow()

    private var job: Job? = null
    private var generation = 0
    private var manualRequested = false

    fun check(manual: Boolean) {
        val now = clock()
        // An automatic check runs only when Idle and there was no earlier attempt, the clock went
        // backwards, or 24 hours have passed; for example, last 1_000 and now 86_401_000
        // refreshes.
        val shouldRefresh = mutableState.value == ChinaUpdateState.Idle &&
                (preferences.lastAttempt <= 0L ||
                        now < preferences.lastAttempt ||
                        now - preferences.lastAttempt >= 86_400_000)
        if (!manual && !shouldRefresh) return
        if (manual) {
            manualRequested = true
            mutableState.value = ChinaUpdateState.Checking
        }
        val active = job
        // A manual call during a running fetch only marks it manual, so that fetch's result is
        // shown interactively.
        if (active?.isActive == true) return

        // Stored before launching, so failed fetches also count toward the 24-hour throttle.
        preferences.lastAttempt = now
        val request = ++generation
        job = scope.launch {
            try {
                val release = fetch()
                // A newer check or a dismissal has superseded this request.
                if (request != generation) return@launch
                val interactive = manualRequested
                mutableState.value = when {
                    // An older or equal version, or one needing a higher SDK, reports Current only
                    // to manual checks.
                    release.versionCode <= installedVersion || release.minSdk > sdk ->
                        if (interactive) {
                            ChinaUpdateState.Current
                        } else {
                            ChinaUpdateState.Idle
                        }

                    // A snooze suppresses only automatic offers of that exact versionCode until
                    // snoozedUntil.
                    !interactive && preferences.snoozedVersion == release.versionCode &&
                            now < preferences.snoozedUntil ->
                        ChinaUpdateState.Idle

                    else -> ChinaUpdateState.Available(release, interactive)
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancellation from dismiss() ends the coroutine instead of being
                // reported as Failed.
                throw exception
            } catch (_: Exception) {
                if (request == generation) {
                    mutableState.value = if (manualRequested) {
                        ChinaUpdateState.Failed
                    } else {
                        ChinaUpdateState.Idle
                    }
                }
            } finally {
                // Only the current request clears these fields, so a superseded job leaves a newer
                // job's state alone.
                if (request == generation) {
                    manualRequested = false
                    job = null
                }
            }
        }
    }

    fun dismiss(
        snooze: Boolean = true,
    ) {
        (mutableState.value as? ChinaUpdateState.Available)?.takeIf { snooze }?.let { available ->
            preferences.snoozedVersion = available.release.versionCode
            // Seven days is 604_800_000 ms, which still fits in Int before it is added to the Long
            // clock.
            preferences.snoozedUntil = clock() + 7 * 86_400_000
        }
        // The generation is bumped before cancelling, so a fetch that has already returned sees
        // the mismatch and discards its result.
        generation += 1
        job?.cancel()
        job = null
        manualRequested = false
        mutableState.value = ChinaUpdateState.Idle
    }

    fun browserUnavailable() { mutableState.value = ChinaUpdateState.BrowserUnavailable }
}
