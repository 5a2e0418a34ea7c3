/*
 * Marks task-sheet opening as an async trace section on Android Q and later; call start before
 * finish, and the cookie pairs the two trace calls.
 */
package com.pridavio.monaura.core.designsystem

import android.os.Build
import android.os.Trace

internal class TaskSheetOpeningTrace(private val cookie: Int) {
    var drawn = false
    private var active = false

    fun start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            active = true
            Trace.beginAsyncSection("Monaura.TaskSheet.Open", cookie)
        }
    }

    /**
     * Without the active flag, a finish with no start or a repeated finish would end the section
     * again.
     */
    fun finish() {
        if (active && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            active = false
            Trace.endAsyncSection("Monaura.TaskSheet.Open", cookie)
        }
    }
}
