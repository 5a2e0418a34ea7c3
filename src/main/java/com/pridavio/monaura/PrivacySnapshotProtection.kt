/*
 * Tracks whether protection is enabled and whether the activity is paused, and recomputes window
 * security on every configure, pause, resume or focus change. Before Android 13 it only sets the
 * activity window. From 13 on, it also watches each matching window for focus and detachment, and
 * sets FLAG_SECURE on those windows when protection is enabled and the app is covered or
 * unfocused. After dispose, refresh does nothing.
 */
package com.pridavio.monaura

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inspector.WindowInspector

/**
 * Applies snapshot protection to the activity window and, from Android 13 on, to the
 * app's other windows that belong to the activity; older versions use the activity window only.
 */
class PrivacySnapshotProtection(private val activity: Activity) {
    private var enabled = false
    private var covered = false
    private var disposed = false
    /**
     * Windows currently watched, each mapped to the focus listener registered on it, so forget can
     * remove exactly that listener.
     */
    private val observed = mutableMapOf<View, ViewTreeObserver.OnWindowFocusChangeListener>()
    private val detachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit

        override fun onViewDetachedFromWindow(view: View) = forget(view)
    }

    fun configure(enabled: Boolean) {
        this.enabled = enabled
        refresh()
    }

    fun onPause() {
        covered = true
        refresh()
    }

    fun onResume() {
        covered = false
        refresh()
    }

    fun onWindowFocusChanged() = refresh()

    fun dispose() {
        disposed = true
        // Iterates a copy because forget removes entries from the map.
        observed.keys.toList().forEach(::forget)
    }

    private fun forget(view: View) {
        observed.remove(view)?.let(view.viewTreeObserver::removeOnWindowFocusChangeListener)
        view.removeOnAttachStateChangeListener(detachListener)
    }

    private fun refresh() {
        if (disposed) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            activity.setPrivacySnapshotProtection(enabled, covered)
            return
        }

        val decorView = activity.window.decorView
        val windows = WindowInspector.getGlobalWindowViews().filter { view ->
            view == decorView || owningActivity(view.context) == activity ||
                // A window sharing the activity's application token belongs to it as well.
                (decorView.applicationWindowToken != null &&
                    view.applicationWindowToken == decorView.applicationWindowToken)
        }
        // Stops watching views that are no longer among the matching windows.
        observed.keys.filter { it !in windows }.forEach(::forget)
        // Computed before new listeners are added, since afterwards every window would already be
        // in observed.
        val newVisibleWindowAppears = windows.any {
            it != decorView && it !in observed && it.isShown
        }
        windows.forEach { view ->
            if (view !in observed) {
                val listener = ViewTreeObserver.OnWindowFocusChangeListener {
                    refresh()
                }
                observed[view] = listener
                view.viewTreeObserver.addOnWindowFocusChangeListener(listener)
                view.addOnAttachStateChangeListener(detachListener)
            }
        }
        val focused = activity.hasWindowFocus() ||
            windows.any { it.hasWindowFocus() } ||
            // A newly shown window counts as focused before its focus callback arrives.
            newVisibleWindowAppears
        // This is the same rule as shouldSecureEditorWindow on Android 13 and later. For example,
        // enabled, not covered and focused gives false, so the other windows lose FLAG_SECURE.
        val requested = enabled && (covered || !focused)
        activity.setPrivacySnapshotProtection(
            enabled = enabled,
            covered = covered,
            focused = focused
        )
        windows.filter { it != decorView }.forEach { view ->
            val params = view.layoutParams as? WindowManager.LayoutParams ?: return@forEach
            val flags = if (requested) {
                params.flags or WindowManager.LayoutParams.FLAG_SECURE
            } else {
                params.flags and WindowManager.LayoutParams.FLAG_SECURE.inv()
            }
            // Only windows whose flags actually change are laid out again, so a refresh that
            // changes nothing triggers no window update.
            if (flags != params.flags) {
                params.flags = flags
                activity.windowManager.updateViewLayout(view, params)
            }
        }
    }
}
