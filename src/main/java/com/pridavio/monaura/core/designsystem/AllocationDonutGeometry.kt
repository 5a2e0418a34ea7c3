/*
 * Pairs one donut slice with its start angle and sweep angle.
 */
package com.pridavio.monaura.core.designsystem

internal data class AllocationDonutGeometry(
    val slice: AllocationDonutSlice,
    val startAngle: Float,
    val sweepAngle: Float,
)
