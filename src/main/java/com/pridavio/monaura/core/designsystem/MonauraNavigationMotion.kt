/*
 * Animates switches between destinations, and the showing or hiding of layers, with short fades
 * and horizontal slides. MonauraPageTransition and MonauraAnimatedLayer both remember the last
 * value they saw. When that value changes, they pass the current uptime to consume on
 * LocalNavigationMotionCommit, and a true result makes the change instant. Reduced motion and the
 * back-preview check also make changes instant. Each rendered destination or layer is wrapped in
 * MonauraNavigationLayer with a flag saying whether it is current.
 */
package com.pridavio.monaura.core.designsystem

import android.os.SystemClock
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Durations in milliseconds plus the slide distance. The tweens below use matching literal numbers
 * instead of reading the duration constants, so editing these alone changes no timing.
 */
object MonauraNavigationMotion {
    const val enterMillis = 240
    const val exitMillis = 180
    const val fadeInMillis = 150
    const val fadeOutMillis = 90
    val axisDistance = 30.dp
}

/**
 * compositionLocalOf supplies this default instance when no provider exists above.
 * MonauraDialogSystemBars clears the provided instance when its dialog window goes away.
 */
val LocalNavigationMotionCommit: ProvidableCompositionLocal<NavigationMotionCommit> =
    compositionLocalOf { NavigationMotionCommit() }

@Composable
fun <T> rememberMonauraOutgoingValue(current: Boolean, value: T): T {
    val retained = remember { RetainedMotionValue(value) }
    // Stores the new value only when current is true and LocalMonauraNavigationActive provides
    // true. Otherwise it returns the value stored earlier, so a caller passing current = false
    // keeps its last value.
    if (current && LocalMonauraNavigationActive.current) retained.value = value
    return retained.value
}

@Composable
fun <T> MonauraPageTransition(
    targetState: T,
    modifier: Modifier = Modifier,
    depth: (T) -> Int = { 0 },
    peer: Boolean = false,
    enabled: Boolean = true,
    content: @Composable (T) -> Unit
) {
    val reducedMotion = rememberMonauraReducedMotion()
    val commit = LocalNavigationMotionCommit.current
    val target = remember { MotionTarget(targetState) }
    // Checked during composition, so skip is decided once per target change and kept until the
    // next change.
    if (target.value != targetState) {
        target.skip = commit.consume(SystemClock.uptimeMillis())
        target.value = targetState
    }
    // Any of these replaces the enter and exit with None.
    val instant = reducedMotion || !enabled || isMonauraBackPreview() || target.skip
    // The 30 dp distance rounded to whole pixels for the slide offsets.
    val range = with(LocalDensity.current) { MonauraNavigationMotion.axisDistance.roundToPx() }
    // Enum targets are keyed by class name plus constant name, and other targets by themselves.
    AnimatedContent(
        targetState = targetState,
        modifier = modifier.fillMaxSize(),
        transitionSpec = {
            if (instant) {
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                val transform = if (peer) {
                    // Peer switches cross-fade without sliding. The fade-in waits 90 ms, which
                    // matches the 90 ms fade-out.
                    fadeIn(tween(150, delayMillis = 90)) togetherWith
                        fadeOut(tween(90))
                } else {
                    // Example: going from depth 2 to depth 1 gives -1, so the new page starts at
                    // -range px and the old one leaves toward +range. Equal depths count as
                    // forward (1).
                    val direction = if (depth(this.targetState) < depth(this.initialState)) -1 else 1
                    fadeIn(tween(150)) +
                        slideInHorizontally(tween(240, easing = FastOutSlowInEasing)) { range * direction } togetherWith
                        fadeOut(tween(180)) +
                        slideOutHorizontally(tween(180, easing = FastOutSlowInEasing)) { -range * direction }
                }
                // clip = false lets sliding content draw outside the animating size bounds.
                transform using SizeTransform(clip = false)
            }
        },
        label = if (peer) "monaura-peer" else "monaura-page",
        contentKey = { if (it is Enum<*>) "${it::class.java.name}:${it.name}" else it }
    ) { destination ->
        MonauraNavigationLayer(destination == targetState) { content(destination) }
    }
}

@Composable
fun MonauraAnimatedLayer(
    visible: Boolean,
    modifier: Modifier = Modifier,
    contentKey: Any? = "content",
    slideFromEdge: Boolean = false,
    content: @Composable () -> Unit
) {
    val reducedMotion = rememberMonauraReducedMotion()
    val commit = LocalNavigationMotionCommit.current
    val target = remember { MotionTarget(visible) }
    // Same skip decision as in MonauraPageTransition, made once per change of visible.
    if (target.value != visible) {
        target.skip = commit.consume(SystemClock.uptimeMillis())
        target.value = visible
    }
    val instant = reducedMotion || target.skip || isMonauraBackPreview()
    val range = with(LocalDensity.current) { MonauraNavigationMotion.axisDistance.roundToPx() }
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxSize(),
        enter = when {
            instant -> EnterTransition.None
            // An edge slide moves by the layer's full width. The default moves only range px to or
            // from the right while fading.
            slideFromEdge -> slideInHorizontally(tween(240, easing = FastOutSlowInEasing)) { it }
            else -> fadeIn(tween(150)) +
                slideInHorizontally(tween(240, easing = FastOutSlowInEasing)) { range }
        },
        exit = when {
            instant -> ExitTransition.None
            slideFromEdge -> slideOutHorizontally(tween(180, easing = FastOutSlowInEasing)) { it }
            else -> fadeOut(tween(180)) +
                slideOutHorizontally(tween(180, easing = FastOutSlowInEasing)) { range }
        },
        label = "monaura-layer"
    ) {
        // key resets the layer's content state whenever contentKey changes.
        key(contentKey) { MonauraNavigationLayer(visible) { content() } }
    }
}
