/*
 * Adjusts the window of the dialog hosting this composable. It picks the enter and exit animation
 * from the reduced-motion setting and sets the system-bar appearance from the theme background.
 * When the view is not inside a dialog window, it does nothing.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * 依目前 colorScheme 的背景明度，明確指定 Dialog 的 status/navigation bar
 * 為淺色或深色外觀。
 */
@Composable
fun MonauraDialogSystemBars() {
    val view = LocalView.current
    // Null when the view's parent is not a DialogWindowProvider.
    val window = (view.parent as? DialogWindowProvider)?.window
    val reducedMotion = rememberMonauraReducedMotion()
    val navigationCommit = LocalNavigationMotionCommit.current
    DisposableEffect(window) {
        onDispose {
            if (window != null) {
                // Runs when the window key changes or this leaves composition, and only if a
                // dialog window was found.
                navigationCommit.clear()
            }
        }
    }
    // A background luminance above 0.5 requests the light bar appearance, which uses dark icons.
    val useLightIcons = MaterialTheme.colorScheme.background.luminance() > 0.5f
    SideEffect {
        window ?: return@SideEffect
        // 0 disables the window animations under reduced motion.
        window.setWindowAnimations(
            if (reducedMotion) 0 else android.R.style.Animation_Dialog,
        )
        val controller = WindowCompat.getInsetsController(window, view)
        controller.isAppearanceLightStatusBars = useLightIcons
        controller.isAppearanceLightNavigationBars = useLightIcons
    }
}
