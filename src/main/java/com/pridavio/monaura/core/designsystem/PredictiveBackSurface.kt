/*
 * Drives predictive back gestures for Compose screens. PredictiveBackSurface owns or inherits a
 * BackMotion and shares it through composition locals. It slides, scales and rounds its content
 * from that motion's progress and completion, and it can show an inert preview underneath.
 * MonauraBackHandler reads the nearest motion and writes gesture progress into it. When the
 * gesture finishes, it animates completion to 1 and then runs the back action. When the gesture is
 * cancelled, it launches a restore job that eases progress back to 0. Reduced motion follows the
 * system animator duration scale.
 */
package com.pridavio.monaura.core.designsystem

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.window.DialogWindowProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * The defaults mean the outermost surface finds no motion, has animation enabled, and is not
 * inside a preview.
 */
private val LocalBackAnimationEnabled = compositionLocalOf { true }
private val LocalBackMotion = compositionLocalOf<BackMotion?> { null }
private val LocalBackPreview = compositionLocalOf { false }

/**
 * Returns true only inside the backPreview subtree of an owning surface.
 */
@Composable
fun isMonauraBackPreview(): Boolean = LocalBackPreview.current

// Motion counts as reduced when the system animator duration scale is switched off.
@Composable
fun rememberMonauraReducedMotion(): Boolean {
    val resolver = LocalContext.current.contentResolver
    // Keyed on the resolver, so a new resolver re-reads the setting instead of keeping a stale
    // value.
    val state = remember(resolver) { mutableStateOf(resolver.readReducedMotion()) }
    DisposableEffect(resolver) {
        val mainHandler = Handler(Looper.getMainLooper())
        // The observer runs on the main looper, so the state is written on the main thread.
        val observer = object : ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean) {
                state.value = resolver.readReducedMotion()
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        onDispose { resolver.unregisterContentObserver(observer) }
    }
    return state.value
}

/**
 * A missing setting reads as 1f, so only an explicit 0 counts as reduced.
 */
private fun ContentResolver.readReducedMotion(): Boolean =
    Settings.Global.getFloat(this, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

@Composable
fun PredictiveBackSurface(
    modifier: Modifier = Modifier,
    navigationKey: Any? = null,
    canAnimate: Boolean = true,
    forceOwn: Boolean = false,
    backPreview: @Composable (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val inheritedMotion = LocalBackMotion.current
    val animationEnabled = LocalBackAnimationEnabled.current && canAnimate
    val markedPreview = LocalBackPreview.current
    // Inside a preview a surface never owns a motion. Otherwise it owns one when it is outermost,
    // supplies a preview, or is forced to own.
    val own = !markedPreview && (
        inheritedMotion == null || backPreview != null || forceOwn
    )
    // Each navigationKey gets a fresh motion, so gesture state does not carry over to a new
    // destination.
    val ownMotion = remember(navigationKey) { BackMotion() }
    val reducedMotion = rememberMonauraReducedMotion()
    // The handler reads animate during gestures, so it is updated after every composition.
    SideEffect { ownMotion.animate = canAnimate && !reducedMotion }
    val transformed by remember(ownMotion) {
        derivedStateOf { ownMotion.progress > 0f || ownMotion.completion > 0f }
    }
    // Marking the motion disposed stops a later cancellation from launching a restore job for it.
    DisposableEffect(ownMotion) {
        onDispose {
            ownMotion.disposed = true
            ownMotion.restore?.cancel()
        }
    }
    Box(modifier = modifier.fillMaxSize()) {
        // The preview is composed only while the surface is displaced. Inside the preview, back
        // handlers are disabled and nested surfaces never own a motion.
        if (own && transformed && backPreview != null) {
            CompositionLocalProvider(LocalBackPreview provides true) {
                // The preview underneath is inert: hidden from semantics and swallowing all pointer input.
                Box(Modifier.fillMaxSize().clearAndSetSemantics {}.pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent(PointerEventPass.Initial)
                                .changes.forEach { it.consume() }
                        }
                    }
                }) { backPreview() }
            }
        }
        // animationEnabled is ANDed down the tree, so canAnimate = false on any ancestor turns
        // animation off for every descendant.
        CompositionLocalProvider(
            LocalBackMotion provides if (own) ownMotion else inheritedMotion,
            LocalBackAnimationEnabled provides animationEnabled,
        ) {
            Box(
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // Only the owning surface transforms, and it moves its whole subtree together.
                    if (own && ownMotion.animate) {
                        val progress = ownMotion.progress
                        val completion = ownMotion.completion
                        val direction = if (ownMotion.fromRight) -1f else 1f
                        // Example: at progress 0.5 with completion 0, the content moves 9% of the
                        // width. At completion 1 it moves 0.09 + 0.91 = the full width, off
                        // screen. fromRight makes it move left.
                        translationX = size.width * direction *
                            (progress * 0.18f + (1f - progress * 0.18f) * completion)
                        // At progress 0.5 with completion 0, the scale is 0.9725. It returns to 1
                        // as completion reaches 1.
                        val scale = 1f - progress * 0.055f * (1f - completion)
                        scaleX = scale; scaleY = scale
                        shape = RoundedCornerShape(MonauraRadii.panel * progress)
                        clip = transformed
                    }
                },
            ) { content() }
        }
    }
}

@Composable
fun MonauraBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val motion = LocalBackMotion.current
    val preview = LocalBackPreview.current
    val navigationActive = LocalMonauraNavigationActive.current
    val animationEnabled by rememberUpdatedState(LocalBackAnimationEnabled.current)
    val action by rememberUpdatedState(onBack)
    val scope = rememberCoroutineScope()
    val coordinator = LocalNavigationMotionCommit.current
    val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
    // Re-keying on the motion rebuilds the handler, so the gesture lambda captures the current
    // motion instance.
    key(motion) {
        PredictiveBackHandler(
            enabled = enabled && navigationActive && !preview,
        ) { events: Flow<BackEventCompat> ->
            motion?.restore?.cancel()
            motion?.completion = 0f
            try {
                events.consumeBackGesture(
                    onProgress = { event ->
                        motion?.fromRight = event.swipeEdge == BackEventCompat.EDGE_RIGHT
                        motion?.progress = if (motion?.animate == true && animationEnabled) {
                            event.progress.coerceIn(0f, 1f)
                        } else 0f
                    },
                    onComplete = {
                        if (motion == null || !motion.animate || !animationEnabled || !(motion.progress > 0f)) {
                            action()
                        } else {
                            // This suspends for about 140 ms while the content slides off. The
                            // dialog's window animations are then cleared and the commit time is
                            // reported before the action runs.
                            animate(0f, 1f, animationSpec = tween(140)) { value, _ -> motion.completion = value }
                            dialogWindow?.setWindowAnimations(0)
                            coordinator.predictiveCompleted(SystemClock.uptimeMillis())
                            action()
                        }
                    },
                )
            } catch (cancellation: CancellationException) {
                // A cancelled gesture springs the surface back unless it has already left composition.
                if (motion != null && !motion.disposed) {
                    // The job is stored so that the next gesture or disposal can cancel it.
                    motion.restore = scope.launch {
                        // Without animation, progress jumps straight to 0.
                        if (motion.animate) animate(motion.progress, 0f, animationSpec = tween(140)) { value, _ -> motion.progress = value }
                        motion.progress = 0f; motion.completion = 0f
                    }
                }
                // Rethrowing keeps cancellation propagating to the handler.
                throw cancellation
            }
        }
    }
}

/**
 * onComplete runs only after the flow completes normally. A cancelled collection skips it.
 */
internal suspend fun <T> Flow<T>.consumeBackGesture(
    onProgress: (T) -> Unit,
    onComplete: suspend () -> Unit,
) { collect { onProgress(it) }; onComplete() }
