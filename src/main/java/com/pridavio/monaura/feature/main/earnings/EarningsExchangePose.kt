/*
 * Holds one exchange animation sample: the body, its position, yaw and scale.
 */
package com.pridavio.monaura.feature.main.earnings

data class EarningsExchangePose(
    val body: EarningsBody,
    val x: Float,
    val y: Float,
    val z: Float,
    val yaw: Float,
    val scale: Float
)
