/*
 * Shortens animations by scaling the system duration factor to 40%, treating a missing system
 * scale as 1.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.MotionDurationScale

internal class TaskSheetEntranceScale(
    private val system: MotionDurationScale?
) : MotionDurationScale {
    /**
     * Example: a system factor of 2 gives 0.8, and null gives 0.4.
     */
    override val scaleFactor: Float
        get() = (system?.scaleFactor ?: 1f) * 0.4f
}
