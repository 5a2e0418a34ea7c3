package com.pridavio.monaura.core.designsystem

import kotlin.math.abs

/**
 * Continuous edge auto-scroll for an active row drag. Returns a signed
 * velocity: negative scrolls toward the start, positive toward the end, and
 * zero outside the edge bands. Speed ramps from zero at the band boundary to
 * [maxSpeed] at the viewport edge. Pure.
 */
fun entityDragScrollSpeed(
    pointer: Float,
    top: Float,
    bottom: Float,
    edge: Float,
    maxSpeed: Float,
): Float {
    // NaN and infinite pointers are inert.
    if (bottom <= top || edge <= 0f || !(abs(pointer) <= Float.MAX_VALUE)) return 0f
    // Capped at half the viewport so the bands never overlap; edge 80 in a 100-tall viewport gives
    // a band of 50.
    val band = edge.coerceAtMost((bottom - top) / 2f)
    return when {
        // A pointer past the edge clamps to full speed; top 0, band 40, pointer 10 gives -0.75 ×
        // maxSpeed.
        pointer < top + band -> -maxSpeed * ((top + band - pointer) / band).coerceIn(0f, 1f)
        pointer > bottom - band -> maxSpeed * ((pointer - bottom + band) / band).coerceIn(0f, 1f)
        else -> 0f
    }
}

/**
 * Signed slot delta from [id] to the measured row whose center is nearest
 * the dragged row's center moved by [distance]; on ties the earlier row in
 * [ids] wins. Zero when [id] is not in [ids] or has no measured center. Pure.
 */
fun entityDropDirection(
    ids: List<String>,
    centers: Map<String, Float>,
    id: String,
    distance: Float,
): Int {
    val index = ids.indexOf(id)
    val origin = centers[id] ?: return 0
    if (index < 0) return 0

    // id itself is a candidate, so the result is 0 when no other row is nearer.
    return ids.filter { it in centers }
        .minByOrNull { abs(centers.getValue(it) - origin - distance) }
        ?.let { ids.indexOf(it) - index }
        ?: 0
}
