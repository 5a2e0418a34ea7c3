/*
 * Picks an EGL config for GLSurfaceView by trying colour and depth sizes in order. For each, it
 * counts matching configs, then fetches them and returns the one with the largest depth. Throws if
 * no preference matches.
 */
package com.pridavio.monaura.feature.main.earnings

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay

internal class EarningsDepthConfig : GLSurfaceView.EGLConfigChooser {
    override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig {
        val preferences = listOf(
            intArrayOf(8, 8, 8, 24),
            intArrayOf(8, 8, 8, 16),
            intArrayOf(5, 6, 5, 16),
        )
        for ((r, g, b, d) in preferences) {
            val attributes = intArrayOf(
                EGL10.EGL_RED_SIZE, r, EGL10.EGL_GREEN_SIZE, g, EGL10.EGL_BLUE_SIZE, b,
                EGL10.EGL_DEPTH_SIZE, d, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE,
            )
            val count = IntArray(1)
            // Called with a null array, this only counts matches; a failed or empty query moves on
            // to the next preference.
            if (!egl.eglChooseConfig(display, attributes, null, 0, count) || count[0] == 0) continue
            val matches = arrayOfNulls<EGLConfig>(count[0])
            // The second call fills the array, and check throws if it fails.
            check(egl.eglChooseConfig(display, attributes, matches, matches.size, count))
            // All matching configs support OpenGL ES 2; prefer the deepest depth buffer.
            return matches.filterNotNull().maxBy { config ->
                val value = IntArray(1)
                egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value)
                value[0]
            }
        }
        // Reached only when all three preferences find no config.
        error("No depth-buffered OpenGL ES 2 surface")
    }
}
