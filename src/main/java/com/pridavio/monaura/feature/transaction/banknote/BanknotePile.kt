package com.pridavio.monaura.feature.transaction.banknote

import kotlin.math.pow

/**
 * One banknote pile: the fan of landed notes, the wrap band, and the pile's
 * position, scale and visibility.
 *
 * The pose caches are rebuilt only when their inputs actually changed.
 */
internal class BanknotePile {
    companion object {
        /** Maximum number of notes drawn in the pile. */
        const val FACE_COUNT = 18
    }

    /** Wrap band around the pile: its outline, the stamp line across it, and its edge opacity. */
    data class Band(
        val polygon: List<BPoint>,
        val stamp: Pair<BPoint, BPoint>,
        val edgeOpacity: Double,
    )

    // Animation channels.
    var position: BPoint = BPoint.zero
    var scale: Double = 1.0
    var hidden: Boolean = false

    /** Rebuilds the pose caches only when their inputs changed. */
    fun update(
        depth: Double,
        wrap: Double,
        topNote: Long,
        spread: Double,
    ) {
        // Fields start null, so the first call always rebuilds, and later calls with identical
        // inputs do nothing.
        if (depth == this.depth && wrap == this.wrap && topNote == this.topNote && spread == this.spread) return
        // Must be read before the fields below are overwritten. Faces ignore wrap, so a wrap-only
        // change rebuilds just the band.
        val faceInputsChanged = depth != this.depth || topNote != this.topNote || spread != this.spread
        this.depth = depth
        this.wrap = wrap
        this.topNote = topNote
        this.spread = spread
        if (faceInputsChanged) faces = computeFaces()
        band = computeBand()
    }

    var depth: Double? = null
        private set
    var wrap: Double? = null
        private set
    var topNote: Long? = null
        private set
    var spread: Double? = null
        private set

    // Pose caches — only rebuilt when their inputs actually change.
    var faces: List<PaperPose> = emptyList()
        private set
    var band: Band? = null
        private set

    private fun computeFaces(): List<PaperPose> {
        val maxDepth = depth ?: return emptyList()
        val newest = topNote ?: return emptyList()
        val effectiveSpread = spread ?: 1.0
        // At most FACE_COUNT faces, and a topNote of zero or less leaves maxStep below 0 and an
        // empty list. For example, topNote 25 gives 18 faces for notes 8 through 25, with note 8
        // emitted first.
        val total = minOf(newest, FACE_COUNT.toLong()).toInt()
        val maxStep = total - 1
        return (maxStep downTo 0).map { digit ->
            val isNewest = digit == 0
            val noteNumber = newest - digit
            val pose = BanknoteProjection.landingPose(noteNumber)
            val base = pose.first
            val slope = pose.second
            // t runs from 1 for the first face down to 0 for the last one.
            val t = digit.toDouble() / maxOf(1, maxStep).toDouble()
            // Equals t at both ends and bows above it in between, so t = 0.5 gives about 0.54. The
            // first face sits at depth + 21 and the last at 21.
            val shiftT = 0.7 * t + 0.3 * t.pow(0.65)
            val cant = base - t * 2.3
            PaperPose(
                x = cant * effectiveSpread + 46.0,
                y = shiftT * maxDepth + 21.0,
                m = BAffine.rotation(slope * effectiveSpread),
                opacity = 1.0,
                shadowOpacity = if (isNewest) (if (total == 1) 0.12 else 0.18) else 0.15,
                shadowRadius = if (isNewest && total > 1) 1.65 else 0.62,
                shadowOffsetY = 0.42,
            )
        }
    }

    private fun computeBand(): Band? {
        val progress = wrap ?: return null
        val thickness = depth ?: return null
        if (progress == 0.0) return null
        val bl = BanknoteProjection.bottomLeft
        val br = BanknoteProjection.bottomRight
        val tl = BanknoteProjection.topLeft
        // Half-width of the band along the note's long edge, and the matching
        // vertical offset along the 13/76 slant of that edge.
        val g = 10.5 * progress
        val bottomMid = BPoint((bl.x + br.x) / 2.0, (bl.y + br.y) / 2.0)
        // Shifting the bottom-edge midpoint by topLeft − bottomLeft gives the top-edge midpoint:
        // (54, 35.5) becomes (38, 6.5).
        val topMid = BPoint(bottomMid.x - bl.x, bottomMid.y - (bl.y - tl.y))
        // At full wrap g is 10.5 and slant is about 1.8.
        val slant = 13 * g / 76
        val frontAtG = BPoint(bottomMid.x - g, bottomMid.y + slant)
        val backAtG = BPoint(bottomMid.x + g, bottomMid.y - slant)
        val polygon =
            listOf(
                BPoint(topMid.x - g, topMid.y + slant),
                BPoint(topMid.x + g, topMid.y - slant),
                backAtG,
                BPoint(backAtG.x, backAtG.y + thickness),
                BPoint(frontAtG.x, frontAtG.y + thickness),
                frontAtG,
            )
        val halfStamp = g * 0.42
        val stampY = thickness * 0.51
        val stamp =
            Pair(
                BPoint(bottomMid.x - halfStamp, bottomMid.y + stampY + 0.9),
                BPoint(bottomMid.x + halfStamp, bottomMid.y + stampY - 0.9),
            )
        // Zero until wrap reaches 0.45, then linear, so 0.725 gives 0.5 and 1 gives 1. Not clamped
        // above 1.
        val opacity = maxOf(0.0, (progress - 0.45) / 0.55)
        return Band(polygon, stamp, opacity)
    }
}
