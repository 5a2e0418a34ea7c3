/*
 * Describes a box by its min and max extents on three axes. union widens boxes to cover one
 * another. contact tilts the box's y-z corners by pitch and scales depth by depthScale. It then
 * turns the footprint centre by yaw, places it at (x, z) and returns it as an EarningsContact with
 * bottom and top heights and, for round boxes, a bounding radius.
 */
package com.pridavio.monaura.feature.main.earnings

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

data class EarningsBounds(
    val minX: Float,
    val maxX: Float,
    val minY: Float,
    val maxY: Float,
    val minZ: Float,
    val maxZ: Float,
    val round: Boolean = false,
) {
    /**
     * Takes the lower minimum and higher maximum on each axis, and the result is round if either
     * input is.
     */
    fun union(other: EarningsBounds) = EarningsBounds(
        min(minX, other.minX),
        max(maxX, other.maxX),
        min(minY, other.minY),
        max(maxY, other.maxY),
        min(minZ, other.minZ),
        max(maxZ, other.maxZ),
        round || other.round,
    )

    /**
     * Pitch turns the y-z plane only, so width is maxX - minX unchanged. For example, pitch 0
     * gives u = y and v = z * depthScale, so bottom = minY, top = maxY and depth = (maxZ - minZ) *
     * depthScale.
     */
    fun contact(x: Float, z: Float, yaw: Float, pitch: Float, depthScale: Float): EarningsContact {
        val c = cos(pitch)
        val s = sin(pitch)
        var nearU = Float.POSITIVE_INFINITY
        var farU = Float.NEGATIVE_INFINITY
        var nearV = Float.POSITIVE_INFINITY
        var farV = Float.NEGATIVE_INFINITY
        // Only the four y-z corners are rotated, because x does not depend on pitch.
        for (y in floatArrayOf(minY, maxY)) for (z0 in floatArrayOf(minZ, maxZ)) {
            val z = z0 * depthScale
            val u = y * c - z * s
            val v = y * s + z * c
            nearU = min(nearU, u)
            farU = max(farU, u)
            nearV = min(nearV, v)
            farV = max(farV, v)
        }
        // The footprint centre in local coordinates is turned by yaw and offset by (x, z) in the
        // constructor call below.
        val localU = (minX + maxX) * 0.5f
        val localV = (nearV + farV) * 0.5f
        // The radius uses the unpitched extents: the largest horizontal reach and height, combined
        // as a hypotenuse (3 and 4 give 5).
        val size = maxOf(abs(minX), abs(maxX), abs(minZ * depthScale), abs(maxZ * depthScale))
        val height = max(abs(minY), abs(maxY))
        return EarningsContact(
            x + cos(yaw) * localU + sin(yaw) * localV,
            z - sin(yaw) * localU + cos(yaw) * localV,
            yaw,
            maxX - minX,
            farV - nearV,
            nearU,
            farU,
            if (round) sqrt(size * size + height * height) else null,
        )
    }
}
