/*
 * Hosts an earnings scene in Compose by preparing a SoundPool of cash sounds and currency bitmaps,
 * then building an EarningsStage view and feeding it the pieces to show. A shared
 * EarningsSceneSession gates every callback: lifecycle pauses, stops and disposal close it, and
 * both effects bail out once it is CLOSED. The first effect runs once to build the stage, and the
 * second effect re-runs whenever the pieces, the stage or the sound flag change, pushing updates
 * to the stage. Failures in either effect go through session.fail() before the failure callback is
 * called.
 */
package com.pridavio.monaura.feature.main.earnings

import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pridavio.monaura.core.designsystem.loadCurrencyArtworkBitmap
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

@Composable
fun EarningsSceneHost(
    artwork: CustomCurrencyRepository?,
    pieces: List<EarningsPiece>,
    mode: Int,
    sound: Boolean,
    beforePrepare: suspend () -> Unit,
    onLoading: () -> Unit,
    onReady: () -> Unit,
    onFailure: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val session = remember { EarningsSceneSession() }
    val stage = remember { mutableStateOf<EarningsStage?>(null) }
    val soundPool = remember { mutableStateOf<SoundPool?>(null) }
    val job = remember { mutableStateOf<Job?>(null) }
    val updateJob = remember { mutableStateOf<Job?>(null) }
    val loadedSounds = remember { ConcurrentHashMap.newKeySet<Int>() }
    val sounds = remember { ArrayList<Pair<Int, Boolean>>() }
    val images = remember { linkedMapOf<String, Bitmap>() }
    // The one-shot effect and the stage callbacks read these wrappers, so they see the newest
    // arguments without restarting.
    val latestPieces by rememberUpdatedState(pieces)
    val latestSound by rememberUpdatedState(sound)
    val ready by rememberUpdatedState(onReady)
    val failed by rememberUpdatedState(onFailure)

    // Returns early when the session is already CLOSED, so lifecycle events and disposal can each
    // call it without double-releasing. The session is closed first so callbacks that check its
    // phase stop acting. The pool reference is cleared before release so no later read can reach a
    // released pool.
    fun releaseResources() {
        if (session.phase == EarningsSceneSession.Phase.CLOSED) return
        session.close()
        job.value?.cancel()
        updateJob.value?.cancel()
        stage.value?.close()
        stage.value = null
        val pool = soundPool.value
        soundPool.value = null
        pool?.release()
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE ||
                event == Lifecycle.Event.ON_STOP ||
                event == Lifecycle.Event.ON_DESTROY
            ) releaseResources()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // When the host is not resumed as the effect starts, the session is closed at once and the
        // build effect then returns without loading anything. The remembered session is never
        // reopened, so the scene stays empty for the rest of this composition.
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) releaseResources()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            releaseResources()
        }
    }

    LaunchedEffect(Unit) {
        job.value = currentCoroutineContext()[Job]
        if (session.phase == EarningsSceneSession.Phase.CLOSED) return@LaunchedEffect
        onLoading()
        try {
            // Waits for two frames before the heavy setup, giving the loading state set by
            // onLoading a chance to draw.
            withFrameNanos { }
            withFrameNanos { }
            beforePrepare()
            ensureActive()
            val pool = SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                ).build()
            soundPool.value = pool
            // SoundPool reports status 0 for a successful load. Only such ids can be played later.
            pool.setOnLoadCompleteListener { _, id, status ->
                if (status == 0) loadedSounds.add(id)
            }
            // Sounds are loaded one by one; coin sounds are tagged true, bill sounds false.
            for ((name, count) in coinCashSounds) {
                for (index in 1..count) {
                    val id = withContext(Dispatchers.IO) {
                        runCatching {
                            // For example, "coin-table" with index 1 opens
                            // "cash-sounds/coin-table-1.wav". A file that fails to open or load
                            // becomes null and is skipped.
                            context.assets.openFd("$soundDirectory/$name-$index.wav").use {
                                pool.load(it, 1)
                            }
                        }.getOrNull()
                    }
                    if (id != null) sounds.add(id to (name == "coin-table"))
                    yield()
                }
            }
            // checkNotNull throws if a bitmap cannot be produced, and the catch below turns that
            // into a failure.
            latestPieces.distinctBy { it.key }.forEach { piece ->
                images[piece.key] = checkNotNull(
                    loadCurrencyArtworkBitmap(
                        context,
                        piece.denomination,
                        artwork?.imagePath(piece.denomination),
                    ),
                )
            }
            ensureActive()
            val built = EarningsStage(context).apply {
                // The outer callbacks run only when the session call returns true.
                this.onReady = { if (session.ready()) ready() }
                this.onFailure = { if (session.fail()) failed() }
                onDrop = { coin ->
                    val manager = context.getSystemService(AudioManager::class.java)!!
                    if (
                        session.phase == EarningsSceneSession.Phase.READY &&
                        latestSound &&
                        manager.ringerMode == AudioManager.RINGER_MODE_NORMAL
                    ) sounds.filter { it.first in loadedSounds && it.second == coin }
                        .randomOrNull()
                        ?.let { (id, _) -> pool.play(id, .55f, .55f, 1, 0, 1f) }
                }
            }
            stage.value = built
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (session.fail()) failed()
        }
    }

    // The first run finds no stage and returns. Setting stage.value then restarts this effect.
    // Changing mode alone does not restart it.
    LaunchedEffect(pieces, stage.value, sound) {
        updateJob.value = currentCoroutineContext()[Job]
        if (session.phase == EarningsSceneSession.Phase.CLOSED) return@LaunchedEffect
        val owner = stage.value ?: return@LaunchedEffect
        try {
            // Only keys missing from the cache are loaded, so the bitmaps built during setup are
            // reused.
            pieces.distinctBy { it.key }.forEach { piece ->
                if (piece.key !in images) {
                    images[piece.key] = checkNotNull(
                        loadCurrencyArtworkBitmap(
                            context,
                            piece.denomination,
                            artwork?.imagePath(piece.denomination),
                        ),
                    )
                }
            }
            ensureActive()
            // autoPause pauses every active stream, so turning sound off silences sounds that are
            // already playing.
            if (!sound) soundPool.value?.autoPause()
            owner.update(pieces, images.toMap(), mode, sound, false)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (session.fail()) failed()
        }
    }
    // The stage itself is the hosted view, and nothing is shown until it is built.
    stage.value?.let { current -> AndroidView({ current }, Modifier.fillMaxSize()) }
}

/**
 * Each pair is a file prefix and a file count: 4 coin files plus 5 bill files gives 9 loads.
 */
private val coinCashSounds = listOf("coin-table" to 4, "bill-rustle" to 5)
private const val soundDirectory = "cash-sounds"
