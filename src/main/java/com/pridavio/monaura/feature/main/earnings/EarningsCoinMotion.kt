/*
 * Scripts the fall of one coin as pure functions of its age in seconds. height drops under gravity
 * until impactTime, then plays three shrinking bounces. x eases from an outward start toward the
 * landing target once the coin has hit. pitch wobbles and decays to zero by duration. landing
 * hands out target (x, z) pairs, cycling through the fixed list.
 */
package com.pridavio.monaura.feature.main.earnings

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object EarningsCoinMotion {
    const val duration = 1.8f
    private const val gravity = 9.8f
    private const val height = 0.07f
    private const val downwardSpeed = 0.08f
    private const val restitution = 0.16f
    private const val damping = 3f
    private const val rollDistance = 0.055f

    // Time at which a coin dropped from `height` with `downwardSpeed` first reaches the ground.
    private val impactTime = (sqrt(downwardSpeed * downwardSpeed + 2f * gravity * height) - downwardSpeed) / gravity

    private val positions = arrayOf(
        0.13f to 0.09f, -0.12f to 0.14f, 0.02f to 0.19f, -0.02f to 0.065f,
        0.16f to 0.17f, -0.16f to 0.08f, 0.08f to 0.205f, -0.08f to 0.2f,
        0f to 0.13f, -0.14f to 0.205f, 0.155f to 0.055f, 0.06f to 0.055f,
    )

    fun getImpactTime() = impactTime
    /**
     * floorMod wraps any index into range, so -1 picks the last pair and 12 picks the first again.
     */
    fun landing(index: Int) = positions[Math.floorMod(index, positions.size)]
    fun x(target: Float, age: Float): Float {
        // The coin starts rollDistance further out on the target's side, clamped to ±0.17; a
        // target of 0 counts as positive.
        val start = (target + rollDistance * if (target < 0f) -1f else 1f).coerceIn(-0.17f, 0.17f)
        val settling = (age - impactTime).coerceAtLeast(0f)
        // Dividing by the same curve at duration makes progress exactly 0 at impact and 1 at
        // duration.
        val progress = (1f - exp(-damping * settling)) / (1f - exp(-damping * (duration - impactTime)))
        return start + (target - start) * progress.coerceIn(0f, 1f)
    }

    fun height(age: Float): Float {
        val t = age.coerceAtLeast(0f)
        if (t < impactTime) return max(0f, height - downwardSpeed * t - 0.5f * gravity * t * t)
        var local = t - impactTime
        // The first rebound speed is the impact speed times restitution, and each bounce lasts
        // 2·speed/gravity.
        var bounce = (downwardSpeed + gravity * impactTime) * restitution
        repeat(3) {
            val bounceDuration = 2f * bounce / gravity
            if (local <= bounceDuration) return max(0f, bounce * local - 0.5f * gravity * local * local)
            local -= bounceDuration
            bounce *= restitution
        }
        // After the third bounce the coin stays on the ground.
        return 0f
    }

    fun pitch(age: Float): Float {
        // Despite the name, this is the fraction of post-impact time already elapsed. So pitch is
        // 1.4 before and at impact and falls to 0 at duration.
        val remaining = ((age - impactTime) / (duration - impactTime)).coerceIn(0f, 1f)
        val wobble = 1.4f + 0.18f * sin((age - impactTime).coerceAtLeast(0f) * 18f)
        return wobble * (1f - remaining).pow(2)
    }
}
