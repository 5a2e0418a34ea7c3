/*
 * Animates one exchange: outgoing bodies gather into a single point and shrink away, and a new set
 * of incoming bodies bursts out of that point to their slots. The constructor fixes that center
 * once, from the clamped averages of the outgoing poses and the support height. It also rebuilds
 * the incoming bodies at their final positions and marks them landed. Callers sample poses and
 * glints with a timestamp measured against start until finished returns true. The two phases
 * overlap, so one frame can hold both outgoing and incoming poses.
 */
package com.pridavio.monaura.feature.main.earnings

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

internal class EarningsExchange(
    outgoing: List<EarningsPose>,
    incoming: List<EarningsBody>,
    val start: Long,
    supportHeight: Float,
    private val lightweight: Boolean
) {
    private val origins = outgoing
    /**
     * Clamping keeps the gathering point near the middle even when the outgoing bodies sit off to
     * one side; for example, x values of 0.3 and 0.1 average 0.2, which is clamped to 0.1.
     */
    private val centerX = outgoing.map { it.x }.average().toFloat().coerceIn(-0.1f, 0.1f)
    private val centerZ = outgoing.map { it.z }.average().toFloat().coerceIn(-0.16f, 0.19f)
    /**
     * The 0.008 floor keeps the center above the surface when the support height is zero or
     * negative.
     */
    private val centerY = maxOf(0.008f, supportHeight)

    // Incoming bodies are laid out in rows of three around the exchange center, already landed.
    val incoming = incoming.mapIndexed { index, body ->
        EarningsBody(
            body.id,
            body.key,
            body.mesh,
            (centerX + (if (body.coin) 0.035f else 0.022f) * (index % 3 - 1)).coerceIn(-0.12f, 0.12f),
            if (body.coin) maxOf(0.11f, centerZ) else minOf(-0.025f, centerZ),
            (index % 3 - 1) * 0.11f,
            0L,
            body.coin,
            body.depthScale,
            body.minor
        ).apply {
            landed = true
            lastY = centerY + index * 0.003f
        }
    }

    /**
     * Release ends at 0.34 + 0.76 = 1.10 s, so this turns true just as the incoming bodies settle
     * into their slots.
     */
    fun finished(now: Long): Boolean = now - start >= durationMillis

    fun poses(now: Long): List<EarningsExchangePose> {
        val elapsed = (now - start) / 1_000f
        // Collect runs from 0 to 1 over the first 0.42 s; at 0.21 s it is 0.5, gather eases to
        // 0.5, and the outgoing scale is 1 - 0.5^4 = 0.9375; once collect reaches 1, outgoing
        // poses are no longer emitted.
        val collect = (elapsed / 0.42f).coerceIn(0f, 1f)
        val gather = eased(collect)
        val results = ArrayList<EarningsExchangePose>()
        if (collect < 1f) {
            origins.forEachIndexed { index, origin ->
                results += EarningsExchangePose(
                    body = origin.body,
                    x = origin.x + (centerX + (index % 3 - 1) * 0.005f - origin.x) * gather,
                    y = origin.y + (
                        centerY + 0.008f + index * 0.0008f - origin.y
                        ) * gather + sin(collect * PI).toFloat() * 0.016f,
                    z = origin.z + (centerZ - origin.z) * gather,
                    yaw = origin.yaw,
                    scale = maxOf(0.001f, 1f - collect.pow(4).toFloat())
                )
            }
        }
        val releaseStart = 0.34f
        // Release starts at 0.34 s, before collection ends at 0.42 s, so both sets overlap
        // briefly.
        val release = ((elapsed - releaseStart) / 0.76f).coerceIn(0f, 1f)
        val scatter = eased(release)
        // Incoming scale reaches full size after the first 24% of release, about 0.18 s, and a
        // sine bump adds up to 0.035 mid-flight.
        if (release > 0f) incoming.forEachIndexed { index, body ->
            results += EarningsExchangePose(
                body = body,
                x = centerX + (body.x - centerX) * scatter,
                y = centerY + index * 0.003f * scatter + sin(release * PI).toFloat() * 0.035f +
                    (1f - scatter) * 0.015f,
                z = centerZ + (body.z - centerZ) * scatter,
                yaw = body.yaw,
                scale = maxOf(
                    0.001f,
                    minOf(1f, release / 0.24f) + sin(release * PI).toFloat() * 0.035f
                )
            )
        }
        return results
    }

    fun glints(now: Long): List<EarningsGlint> {
        if (lightweight) return emptyList()
        // Glints span 0.32 s to 0.97 s, and the sine arc peaks at 0.62 alpha around 0.645 s.
        val progress = ((((now - start) / 1_000f) - 0.32f) / 0.65f).coerceIn(0f, 1f)
        val alpha = sin(progress * PI).toFloat().coerceAtLeast(0f) * 0.62f
        if (alpha <= 0f) return emptyList()
        // Six sparkles on a ring that widens as the exchange progresses.
        return List(6) { index ->
            val angle = index / 6f * PI.toFloat() * 2f
            // The ring radius widens from 0.018 to 0.063 as progress goes from 0 to 1.
            val radius = 0.018f + progress * 0.045f
            EarningsGlint(
                x = centerX + cos(angle) * radius,
                y = centerY + 0.008f + sin(progress * PI).toFloat() * 0.025f,
                z = centerZ + sin(angle) * radius,
                alpha = alpha
            )
        }
    }

    // Smoothstep easing.
    private fun eased(value: Float): Float = value * value * (3f - 2f * value)

    companion object {
        const val revealMillis = 340L
        const val releaseRestMillis = 550L
        const val durationMillis = 1100L
    }
}
