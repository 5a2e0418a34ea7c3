/*
 * Animates earnings bodies falling into a pile and landing. reconcile gives start times to bodies
 * that lack one and merges them with the previous list, and frame then runs once per tick over
 * that list to build poses. Each body is stacked on the ones before it, both in its final resting
 * place and in its current moving place. Mode 2 turns all motion off, mode 1 uses a short gentle
 * wobble and mode 0 uses the full drop. frame writes lastY and downwardSpeed on the bodies, so the
 * same instances must be passed again on later ticks.
 */
package com.pridavio.monaura.feature.main.earnings

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin

object EarningsPhysics {
    const val spacingMillis = 350L

    /**
     * True only while a started body is inside its motion duration; a born of 0 or less counts as
     * not airborne.
     */
    fun airborne(body: EarningsBody, now: Long, mode: Int): Boolean {
        return mode != 2 &&
            body.born > 0L &&
            now - body.born < duration(body.coin, mode) * 1_000L
    }

    fun reconcile(
        previous: List<EarningsBody>,
        requested: List<EarningsBody>,
        now: Long
    ): List<EarningsBody> {
        // Example: with now = 1000 and borns [1200, -1], latest is 1550, so the -1 body starts at
        // 1550. An empty list falls back to now.
        val latest = requested
            .map { body -> if (body.born > 0L) body.born + spacingMillis else 0L }
            .maxOrNull() ?: now
        var next = maxOf(now, latest)
        // Bodies without a start time are queued one after another, spaced apart.
        val fresh = requested.map { body ->
            if (body.born >= 0L) body else EarningsBody(
                body.id,
                body.key,
                body.mesh,
                body.x,
                body.z,
                body.yaw,
                next,
                body.coin,
                body.depthScale,
                body.minor
            ).also {
                next += spacingMillis
            }
        }
        // Bodies kept from the previous list keep their old instances and start times, so their
        // fall state is carried over.
        return retainedFirst(previous, fresh)
    }

    /**
     * Previous bodies whose ids are still requested come first, in their old order, and requested
     * bodies with new ids are appended after them. Requested copies of ids that are already
     * present are dropped.
     */
    fun retainedFirst(
        previous: List<EarningsBody>,
        requested: List<EarningsBody>
    ): List<EarningsBody> {
        val requestedIds = requested.map(EarningsBody::id).toHashSet()
        val previousIds = previous.map(EarningsBody::id).toHashSet()
        val surviving = previous.filter { it.id in requestedIds }
        val incoming = requested.filterNot { it.id in previousIds }
        return surviving + incoming
    }

    fun frame(
        bodies: List<EarningsBody>,
        bounds: Map<String, EarningsBounds>,
        now: Long,
        mode: Int,
        deltaSeconds: Float,
        clearance: Float = 4e-5f
    ): EarningsFrame {
        val committed = ArrayList<EarningsContact>(bodies.size)
        val current = ArrayList<EarningsContact>(bodies.size)
        val poses = ArrayList<EarningsPose>(bodies.size)
        var active = false
        // Clamping the step keeps a long pause from making the gravity step jump.
        val dt = deltaSeconds.coerceIn(0f, 0.05f)
        for (body in bodies) {
            // getValue throws when a mesh has no bounds.
            val bound = bounds.getValue(body.mesh)
            val resting = bound.contact(body.x, body.z, body.yaw, 0f, body.depthScale)
            // The resting slot is reserved before the not-yet-started check, so later bodies
            // already stack on where this one will land.
            val restingOrigin = resting.restingOrigin(committed, clearance)
            committed += resting.shiftedY(restingOrigin)
            if (mode != 2 && body.born > now) {
                active = true
                continue
            }
            // A born of 0 marks a body that has already landed; 100 s pushes its progress to 1.
            val elapsed = if (body.born == 0L) 100f else (now - body.born) / 1000f
            val progress = if (mode == 2) 1f else {
                (elapsed / duration(body.coin, mode)).coerceIn(0f, 1f)
            }
            active = active || progress < 1f
            val arc = when {
                mode == 2 -> 0f
                mode == 1 -> 0.035f * ((1f - progress) * (1f - progress))
                body.coin -> EarningsCoinMotion.height(elapsed)
                elapsed < 1.25f -> 0.04f + 0.25f * (1f - (elapsed / 1.25f).coerceIn(0f, 1f))
                else -> 0.04f * (1f - progress) / 0.242424f
            }
            val x = body.x + when {
                mode == 2 -> 0f
                mode == 1 -> 0.004f * kotlin.math.sin(PI * progress).toFloat()
                body.coin -> EarningsCoinMotion.x(body.x, elapsed) - body.x
                else -> sin(2.0 * PI * progress).toFloat() * 0.012f * (1f - progress)
            }
            val yaw = body.yaw + when (mode) {
                2 -> 0f
                1 -> (1f - progress) * if (body.coin) 0.30f else 0.04f
                else -> 0f
            }
            val pitch = when {
                mode != 0 -> 0f
                body.coin -> EarningsCoinMotion.pitch(elapsed)
                else -> sin(2.0 * PI * progress).toFloat() * Math.toRadians(7.0).toFloat() * (1f - progress)
            }
            val moving = bound.contact(x, body.z, yaw, pitch, body.depthScale)
            val movingOrigin = moving.restingOrigin(current, clearance)
            // The body stays above its resting height plus the arc, and above every pose already
            // placed this frame.
            val planned = max(restingOrigin + arc, movingOrigin)
            // A landed body resting above its target falls under gravity instead of snapping down.
            val origin = if (body.landed && body.lastY.isFinite() && body.lastY > planned && mode != 2) {
                // Speed grows by 9.8 per second, and the drop is clamped so it never goes below
                // planned.
                body.downwardSpeed += 9.8f * dt
                max(planned, body.lastY - body.downwardSpeed * dt)
            } else planned
            if (origin <= planned) body.downwardSpeed = 0f
            body.lastY = origin
            // The frame stays active while a body is still falling toward its target.
            active = active || origin > planned + 1e-6f
            val pose = moving.shiftedY(origin)
            current += pose
            poses += EarningsPose(
                body = body,
                x = x,
                y = origin,
                z = body.z,
                yaw = yaw,
                pitch = pitch,
                progress = progress,
                contact = pose,
                shadowY = movingOrigin + moving.bottom - clearance / 2f
            )
        }
        return EarningsFrame(poses, active)
    }

    /**
     * Motion length in seconds: 0.65 in mode 1, otherwise 1.8 for coins and 1.65 for other bodies.
     */
    fun duration(coin: Boolean, mode: Int): Float {
        if (mode == 1) return 0.65f
        if (coin) return 1.8f
        return 1.65f
    }
}
