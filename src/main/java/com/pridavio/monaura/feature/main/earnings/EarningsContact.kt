/*
 * Models a footprint as a rectangle on the x-z plane turned by yaw, spanning bottom to top
 * vertically, optionally narrowed to a circle of radius. overlaps first runs the rectangle test,
 * then a circle test where radii exist. restingOrigin lifts a contact onto the highest overlapping
 * support. shiftedY moves the vertical span.
 */
package com.pridavio.monaura.feature.main.earnings

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

data class EarningsContact(
    val x: Float,
    val z: Float,
    val yaw: Float,
    val width: Float,
    val depth: Float,
    val bottom: Float,
    val top: Float,
    val radius: Float? = null,
) {
    /**
     * copy runs the constructor, so these stay consistent with yaw.
     */
    private val c = cos(yaw)
    private val s = sin(yaw)

    fun overlaps(other: EarningsContact): Boolean {
        val dx = other.x - x
        val dz = other.z - z
        // These are the absolute cosine and sine of the angle between the two yaws.
        val c2 = abs(c * other.c + s * other.s)
        val s2 = abs(c * other.s - s * other.c)
        val h1x = width * 0.5f
        val h1z = depth * 0.5f
        val h2x = other.width * 0.5f
        val h2z = other.depth * 0.5f
        // Separating-axis test on the axes of both rectangles.
        val publishedAxes = abs(c * dx - s * dz) < h1x + h2x * c2 + h2z * s2 &&
            abs(s * dx + c * dz) < h1z + h2x * s2 + h2z * c2 &&
            abs(other.c * dx - other.s * dz) < h2x + h1x * c2 + h1z * s2 &&
            abs(other.s * dx + other.c * dz) < h2z + h1x * s2 + h1z * c2
        if (!publishedAxes) return false
        // The circle checks run only after the rectangles already overlap, so they can only narrow
        // the result.
        if (radius != null && other.radius != null) return dx * dx + dz * dz < (radius + other.radius).let { it * it }
        if (radius != null) return circleTouchesRectangle(other, x, z, radius)
        if (other.radius != null) return circleTouchesRectangle(this, other.x, other.z, other.radius)
        return true
    }

    /**
     * Works in the rectangle's frame; abs folds the point into one quadrant, and du, dv are its
     * distances past the half extents.
     */
    private fun circleTouchesRectangle(rect: EarningsContact, cx: Float, cz: Float, radius: Float): Boolean {
        val tx = cx - rect.x
        val tz = cz - rect.z
        val u = abs(rect.c * tx - rect.s * tz)
        val v = abs(rect.s * tx + rect.c * tz)
        val du = max(0f, u - rect.width * 0.5f)
        val dv = max(0f, v - rect.depth * 0.5f)
        return du * du + dv * dv < radius * radius
    }

    /**
     * Returns the y offset that puts bottom just above the highest overlapping top, or above 0
     * with no overlap. For example, a support top of 0.02 and bottom of -0.005 give 0.025 +
     * clearance.
     */
    fun restingOrigin(supports: List<EarningsContact>, clearance: Float = 0.00004f): Float {
        var supportTop = 0f
        for (support in supports) if (overlaps(support)) supportTop = max(supportTop, support.top)
        return supportTop - bottom + clearance
    }

    /**
     * Only the vertical span moves; the footprint is unchanged.
     */
    fun shiftedY(y: Float) = copy(bottom = bottom + y, top = top + y)

}
