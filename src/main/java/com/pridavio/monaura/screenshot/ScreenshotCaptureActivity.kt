/*
 * Invisible, touch-transparent activity that asks the accessibility service for a screenshot and
 * opens ScreenshotActivity instead when that call returns false. The request is made once, in the
 * first onResume, and the activity closes on the service's callback or after five seconds.
 */
package com.pridavio.monaura.screenshot

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager

class ScreenshotCaptureActivity : Activity() {
    private val timeout = Handler(Looper.getMainLooper())
    private var requested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated instance finishes rather than asking again.
        if (savedInstanceState != null) {
            finish()
            return
        }
        // Touches pass through this empty window.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        setContentView(View(this))
    }

    override fun onResume() {
        super.onResume()
        // requested keeps later resumes from sending the request twice.
        if (requested || isFinishing) return
        requested = true
        if (!ScreenshotAccessibilityService.captureFromTile { finish() }) {
            startActivity(Intent(this, ScreenshotActivity::class.java))
            finish()
            return
        }
        timeout.postDelayed({ finish() }, 5_000)
    }

    override fun onDestroy() {
        // Drops the pending timeout so it cannot run after destruction.
        timeout.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
