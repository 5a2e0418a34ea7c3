/*
 * Limits back handling, touch input and edit tracking to the navigation layer in front. A
 * composition-local flag is ANDed through nested layers, so one inactive ancestor makes every
 * layer below it inactive. Back handlers read that flag, and inactive layers block pointer input
 * and accessibility. While active, an editing task registers an owner token with an optional gate.
 */
package com.pridavio.monaura.core.designsystem

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics

@Suppress("CompositionLocalNaming")
val LocalMonauraNavigationActive = compositionLocalOf { true }

@Suppress("CompositionLocalNaming")
val LocalMonauraEditGate = compositionLocalOf<NavigationEditGate?> { null }

@Composable
fun MonauraNativeBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val previewing = isMonauraBackPreview()
    // Both the caller's flag and the enclosing layer's flag must be true, so enabled = true inside
    // an inactive layer gives false.
    val navigationActive = enabled && LocalMonauraNavigationActive.current
    BackHandler(enabled = navigationActive && !previewing, onBack = onBack)
}

@Composable
fun MonauraNavigationLayer(
    active: Boolean,
    vararg values: ProvidedValue<*>,
    content: @Composable () -> Unit
) {
    val layerActive = active && LocalMonauraNavigationActive.current
    CompositionLocalProvider(LocalMonauraNavigationActive provides layerActive, *values) {
        Box(
            modifier = if (layerActive) {
                Modifier
            } else {
                // Inactive layers are hidden from accessibility and swallow all pointer input.
                Modifier
                    .clearAndSetSemantics {}
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                // The Initial pass reaches this Box before its children, so
                                // consuming here keeps the content from handling the events.
                                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                            }
                        }
                    }
            }
        ) {
            content()
        }
    }
}

@Composable
fun MonauraEditingTask(active: Boolean) {
    val gate = LocalMonauraEditGate.current
    // A stable token for this composition, so release gets the same object that acquire got.
    val owner = remember { Any() }
    // A change to gate or active disposes the old effect, which releases the owner before the
    // effect runs again.
    DisposableEffect(gate, active) {
        if (active) gate?.acquire(owner)
        onDispose { gate?.release(owner) }
    }
}
