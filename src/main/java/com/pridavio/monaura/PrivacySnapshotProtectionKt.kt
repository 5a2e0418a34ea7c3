/*
 * Decides and applies FLAG_SECURE on an activity window, and finds the activity behind a context
 * by unwrapping ContextWrapper layers.
 */
package com.pridavio.monaura

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.WindowManager

fun Activity.setPrivacySnapshotProtection(
    enabled: Boolean,
    covered: Boolean = false,
    focused: Boolean = hasWindowFocus()
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Keeps the app out of recents screenshots while protection is on.
        setRecentsScreenshotEnabled(!enabled)
    }
    // Before Android 13, an enabled flag always secures the window. From 13 on, with protection
    // enabled, not covered and focused, the flag is cleared and only recents screenshots stay off.
    if (shouldSecureEditorWindow(enabled, Build.VERSION.SDK_INT, covered || !focused)) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}

internal tailrec fun owningActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> context.baseContext.takeIf { it !== context }?.let(::owningActivity)
    else -> null
}

fun shouldSecureEditorWindow(enabled: Boolean, sdk: Int, covered: Boolean) =
    enabled && (sdk < Build.VERSION_CODES.TIRAMISU || covered)
