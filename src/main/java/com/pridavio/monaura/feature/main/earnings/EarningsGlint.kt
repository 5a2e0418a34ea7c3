/*
 * Holds one sparkle's position and opacity, emitted during an exchange animation.
 */
package com.pridavio.monaura.feature.main.earnings

internal data class EarningsGlint(
    val x: Float,
    val y: Float,
    val z: Float,
    val alpha: Float
)
