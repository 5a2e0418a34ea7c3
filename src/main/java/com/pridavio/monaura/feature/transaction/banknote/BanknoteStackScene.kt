/*
 * Animates piles of banknotes and coins on a tabletop, with one BanknoteLane per denomination of
 * the current currency, placed in fixed design coordinates and framed by a camera fitted to the
 * host bounds. setCurrency rebuilds the lanes. apply takes target counts, picks pile placements,
 * and then either snaps lanes to rest or starts drops. The host calls step each frame while
 * wantsFrame is true; step advances lanes in list order, runs any delayed rearrangement, and once
 * nothing moves it stops, reframes and reports totals through onSettled.
 */
package com.pridavio.monaura.feature.transaction.banknote

import java.math.BigInteger
import kotlin.math.ceil

internal class BanknoteStackScene {
    /**
     * Lanes follow the currency's denomination order, which sets placement index and which lane
     * gets drop capacity first in step.
     */
    val lanes: MutableList<BanknoteLane> = mutableListOf()

    var currency: BanknoteStackCurrency? = null
        private set
    /**
     * A different value puts displayedBundles at -1, which no parked count equals, so the label is
     * refreshed, then re-announces totals; an equal value does nothing.
     */
    var exactBundles: BigInteger? = null
        set(value) {
            if (field == value) return
            field = value
            displayedBundles = -1
            updateBundleLabel()
            announceSettledCounts()
        }
    private var targets: Map<BanknoteStackDenomination, Long> = emptyMap()
    var boundsWidth: Double = 0.0
        private set
    var boundsHeight: Double = 0.0
        private set
    private var cameraFocus: BRect = emptyFocus
    private var coinsOnly = false
    private var attached = true
    private var reduceMotion = false
    private var isEditing = false
    /**
     * Reset generation from the last apply; a new value makes apply snap lanes to rest instead of
     * animating.
     */
    private var generation: Int = 0
    var linkRunning: Boolean = false
        private set
    var cameraMove: BMove? = null
        private set
    var labelMove: BMove? = null
        private set
    var tablePosition: BPoint = BPoint(0.0, 0.0)
        private set
    var tableScale: Double = 1.0
        private set
    var labelScale: Double = 1.0
        private set
    private var awaitingNoteLanding = false
    /**
     * Target timestamp when the delayed pile rearrangement finishes; isMoving stays true until
     * lastStep reaches it.
     */
    private var rearrangementEnds = 0.0
    private var lastStep = 0.0
    var settleTime: Double = 0.0
        private set
    var displayedBundles: Long = 0L
        private set

    var onFrameProbe: ((Double, Boolean) -> Unit)? = null
    var onProbeFinished: (() -> Unit)? = null
    var onLanded: (isCoin: Boolean) -> Unit = {}
    var onSettled: (parkedBundles: Long, looseNotes: Long, coins: Long) -> Unit = { _, _, _ -> }
    var onDropping: () -> Unit = {}

    val isMoving: Boolean get() = needsFrames || awaitingNoteLanding || lastStep < rearrangementEnds
    val bundleLabelVisible: Boolean get() = displayedBundles > 0
    val bundleLane: BanknoteLane? get() = lanes.firstOrNull { it.canBundle }

    fun setBounds(width: Double, height: Double, now: Double) {
        if (width == boundsWidth && height == boundsHeight) return
        boundsWidth = width
        boundsHeight = height
        applyCamera(animated = false, now)
    }

    /**
     * The running loop stops, old lanes are unmounted and targets cleared, so the next apply
     * treats every count as new.
     */
    fun setCurrency(currency: BanknoteStackCurrency, now: Double) {
        if (this.currency == currency) return
        this.currency = currency
        stop()
        lanes.forEach(BanknoteLane::unmount)
        // Coin size index is the position among coins only; a note gets indexOf -1, coerced to 0.
        val coinPositions = currency.denominations.filter(BanknoteStackDenomination::isCoin)
        lanes.clear()
        currency.denominations.forEachIndexed { index, denomination ->
            lanes += BanknoteLane(
                denomination,
                index,
                denomination == currency.bundled,
                BanknoteProjection.coinSize(coinPositions.indexOf(denomination).coerceAtLeast(0))
            )
        }
        targets = emptyMap()
        awaitingNoteLanding = false
        rearrangementEnds = 0.0
        // Empty counts give no pile placements, so framing uses the shelf rectangle if there is
        // one, else emptyFocus.
        frameCamera(targets, animated = false, dropping = false, now)
        updateBundleLabel()
        announceSettledCounts()
    }

    /**
     * Layout is chosen from each lane's settled count first; the lanes are then snapped to rest or
     * told to add up to their targets.
     */
    fun apply(counts: Map<BanknoteStackDenomination, Long>, resetGeneration: Int, reduceMotion: Boolean, isEditing: Boolean, now: Double) {
        this.isEditing = isEditing
        val motionChanged = this.reduceMotion != reduceMotion
        this.reduceMotion = reduceMotion
        val generationChanged = resetGeneration != generation
        generation = resetGeneration
        // With generation, motion setting and counts unchanged, only the frame loop is restarted
        // if lanes still need frames.
        if (!generationChanged && !motionChanged && targets == counts) {
            startIfNeeded()
            return
        }

        val animatesGrowth = !generationChanged && !reduceMotion
        val largePaperLanding = lanes.any { !it.denomination.isCoin && it.settled == 0L && (counts[it.denomination] ?: 0) > 0 }
        val overlappingAddition = lanes.any { !it.denomination.isCoin && it.looseCount(it.settled) > 0 && it.looseCount(counts[it.denomination] ?: 0) > 0 }
        // Delayed arrival needs both: a note lane going from zero to some notes, and a note lane
        // already showing loose notes that keeps some. New notes then land on the existing stack
        // before the piles spread out.
        awaitingNoteLanding = animatesGrowth && largePaperLanding && overlappingAddition
        rearrangementEnds = 0.0
        if (awaitingNoteLanding) prepareOverlappingArrival(counts, now)
        else arrangePiles(counts, animated = animatesGrowth, now)
        frameCamera(counts, animated = animatesGrowth, dropping = animatesGrowth, now)
        targets = counts
        // Snap path: stop the loop, clear lane moves and show target counts at rest, so nothing
        // flies in.
        if (generationChanged || reduceMotion) {
            stop()
            onProbeCleared()
            lanes.forEach { lane ->
                lane.move = null
                lane.showRestingCount(counts[lane.denomination] ?: 0L)
            }
            updateBundleLabel()
            announceSettledCounts()
            return
        }

        // Becomes true once an earlier lane reports blocksFollowingDrops; later lanes with notes
        // in flight are then snapped.
        var overflowed = false
        for (lane in lanes) {
            val target = counts[lane.denomination] ?: 0L
            // A shrinking target, or an in-flight lane after a blocking one, shows min(target,
            // settled) at rest.
            if (target < lane.target || (overflowed && lane.hasFlights)) lane.showRestingCount(minOf(target, lane.settled))
            lane.add(target, now)
            overflowed = overflowed || lane.blocksFollowingDrops
        }
        updateBundleLabel()
        startIfNeeded()
        // When no drops started, totals are reported here, since step will not reach its settle
        // branch.
        if (!linkRunning) announceSettledCounts()
    }

    fun stop() {
        if (linkRunning) onProbeFinished?.invoke()
        linkRunning = false
    }

    private fun onProbeCleared() {}

    /**
     * apply calls this only when overlappingAddition held, so resting is non-empty and resting[0]
     * exists.
     */
    private fun prepareOverlappingArrival(counts: Map<BanknoteStackDenomination, Long>, now: Double) {
        val paper = lanes.filter { !it.denomination.isCoin && it.settled == 0L && (counts[it.denomination] ?: 0) > 0 }
        val resting = lanes.filter { !it.denomination.isCoin && it.looseCount(it.settled) > 0 && it.looseCount(counts[it.denomination] ?: 0) > 0 }
        val first = resting[0]
        val landing = first.position
        // Stack thickness scaled by the first resting lane's transform a term; arrivals sit 3
        // units above it.
        val thickness = first.paperDepth * first.transform.a
        resting.forEach { lane ->
            val position = lane.position
            // Resting piles slide 13 right, capped at x 207, and 2 down with a slight tilt,
            // starting 0.12 after now.
            lane.arrange(BPoint(x = minOf(207.0, position.x + 13), y = position.y + 2), scale = lane.transform.a, angle = -0.035, animated = true, now, delay = 0.12)
        }
        // New note lanes jump onto the first resting pile, each next one 7 right and 5 lower;
        // index 1 lands at landing.x - 11.
        paper.forEachIndexed { index, lane ->
            lane.arrange(BPoint(x = landing.x - 18 + index * 7, y = landing.y - thickness - 3 + index * 5), scale = 2.15, angle = 0.12, animated = false, now)
        }
        arrangeCoins(counts, hasNotes = true, animated = true, now)
    }

    /**
     * Only lanes with settled items animate to their spot; empty lanes jump, so their first drop
     * starts in place.
     */
    private fun arrangePiles(counts: Map<BanknoteStackDenomination, Long>, animated: Boolean, now: Double) {
        pilePlacements(counts).forEach { placement ->
            placement.lane.arrange(placement.point, placement.scale, placement.angle, animated && placement.lane.settled > 0, now)
        }
    }

    private fun arrangeCoins(counts: Map<BanknoteStackDenomination, Long>, hasNotes: Boolean, animated: Boolean, now: Double) {
        coinPlacements(counts, hasNotes).forEach { placement ->
            placement.lane.arrange(placement.point, placement.scale, placement.angle, animated && placement.lane.settled > 0, now)
        }
    }

    private fun pilePlacements(counts: Map<BanknoteStackDenomination, Long>): List<Placement> {
        val paper = lanes.filter { !it.denomination.isCoin && it.looseCount(counts[it.denomination] ?: 0L) > 0 }
        // One pile uses the centre, two use a fixed pair, and more cycle through the nine scatter
        // offsets by index modulo size.
        val base = when (paper.size) {
            0, 1 -> listOf(BPoint.zero)
            2 -> listOf(BPoint(-31.0, -6.0), BPoint(31.0, 8.0))
            else -> pileScatter
        }
        // Scale shrinks as piles multiply: one pile 2.27, two to five 2.03, six or more 1.88.
        val scale = when (paper.size) {
            0, 1 -> largestPileScale
            in 2..5 -> 2.03
            else -> 1.88
        }
        val placements = mutableListOf<Placement>()
        paper.forEachIndexed { index, lane ->
            val offset = base[index % base.size]
            // With three piles, index 0 gets offset (-22, -17), giving point (150, 159), scale
            // 2.03 and angle -0.055; two piles share angle 0.105.
            placements += Placement(lane, BPoint(172 + offset.x, 176 + offset.y), scale, if (paper.size == 2) 0.105 else if (index % 2 == 0) -0.055 else 0.045)
        }
        // The bundling lane gets its own spot at (162, 174) only when it has a count but no loose
        // notes.
        lanes.firstOrNull { it.canBundle }?.takeIf { it !in paper && (counts[it.denomination] ?: 0L) > 0L }?.let {
            placements += Placement(it, BPoint(162.0, 174.0), 2.05, -0.02)
        }
        return placements + coinPlacements(counts, paper.isNotEmpty())
    }

    /**
     * Coins form rows of three, with each column 16 right and 7 lower and each row 12 lower. With
     * notes, index 4 is column 1, row 1, giving (230, 183).
     */
    private fun coinPlacements(counts: Map<BanknoteStackDenomination, Long>, hasNotes: Boolean): List<Placement> {
        val coins = lanes.filter { it.denomination.isCoin && (counts[it.denomination] ?: 0L) > 0 }
        val x = (if (hasNotes) 227.0 else 174.0)
        val y = (if (hasNotes) 164.0 else 151.0)
        return coins.mapIndexed { index, lane ->
            val column = index % 3
            Placement(lane, BPoint(x + column * 16 - 13, y + (index / 3) * 12 + column * 7), 1.0, 0.0)
        }
    }

    /**
     * Uses the same placements as the layout, so the framed area matches where the piles end up.
     */
    private fun frameCamera(counts: Map<BanknoteStackDenomination, Long>, animated: Boolean, dropping: Boolean, now: Double) {
        var focus: BRect? = null
        for (placement in pilePlacements(counts)) {
            val lane = placement.lane
            var count = counts[lane.denomination] ?: 0L
            // While dropping, a bundling lane whose count reaches a higher multiple of 100 than
            // its settled count is framed as 99 items; settled 95 and target 230 frame 99.
            if (dropping && lane.canBundle && count / 100L > lane.settled / 100L) count = 99
            val rect = lane.restingRect(count) ?: continue
            // The resting rect is shifted up 218, rotated and scaled by the placement, then moved
            // to the pile point.
            val affine = BTransform.translation(0.0, -218.0).then(BTransform.linear(BAffine.rotationScale(placement.angle, placement.scale))).then(BTransform.translation(placement.point.x, placement.point.y))
            val rotated = rect.applying(affine)
            focus = focus?.union(rotated) ?: rotated
        }
        lanes.firstOrNull { it.canBundle }?.let { shelf ->
            val rect = shelf.shelfRect(counts)?.union(BanknoteLane.shelfLabelFrame)
            if (rect != null) focus = focus?.union(rect) ?: rect
        }
        cameraFocus = focus ?: emptyFocus
        // Keys that are all coins, zero values included, allow the higher coin zoom.
        coinsOnly = counts.isNotEmpty() && counts.keys.all(BanknoteStackDenomination::isCoin)
        applyCamera(animated, now)
    }

    private fun applyCamera(animated: Boolean, now: Double) {
        // With no usable bounds the camera fields are left as they are; setBounds refits later.
        if (boundsWidth <= 0 || boundsHeight <= 0) return
        val focus = cameraFocus.inset(-4.0, -8.0, -6.0, -8.0)
        // Bounds 300 by 200 and a padded focus 250 by 100 give min(1.2, 2.0, 1.38) = 1.2.
        val scale = minOf(boundsWidth / focus.width, boundsHeight / focus.height, if (coinsOnly) maxCoinZoom else maxZoom)
        // Subtracts the focus midpoint's scaled offset from the design centre (180, 126) from the
        // bounds centre. With scale 1.2, midX 200 and width 300, x = 150 - 24 = 126.
        val position = BPoint(x = boundsWidth / 2 - (focus.midX - designWidth / 2) * scale, y = boundsHeight / 2 - (focus.midY - designHeight / 2) * scale)
        // Sampled before the fields change, so an interrupted move restarts from what is currently
        // shown.
        val currentPosition = presentedTablePosition(now)
        val currentScale = presentedTableScale(now)
        val currentLabelScale = presentedLabelScale(now)
        tablePosition = position
        tableScale = scale
        // Label scale is the inverse of table scale; 1.2 gives about 0.833.
        labelScale = 1 / scale
        // Without a change or animation, old moves are cleared so the presented values read the
        // fields directly.
        if (animated && (currentScale != scale || currentPosition != position)) {
            cameraMove = BMove(now, 0.0, cameraDuration, currentPosition, BAffine.scale(currentScale), position, BAffine.scale(scale))
            labelMove = BMove(now, 0.0, cameraDuration, BPoint.zero, BAffine.scale(currentLabelScale), BPoint.zero, BAffine.scale(1 / scale))
        } else {
            cameraMove = null
            labelMove = null
        }
    }

    fun presentedTablePosition(t: Double): BPoint = cameraMove?.takeIf { it.isActive(t) }?.position(t) ?: tablePosition
    fun presentedTableScale(t: Double): Double = cameraMove?.takeIf { it.isActive(t) }?.transform(t)?.a ?: tableScale
    fun presentedLabelScale(t: Double): Double = labelMove?.takeIf { it.isActive(t) }?.transform(t)?.a ?: labelScale
    private val needsFrames: Boolean get() = lanes.any { it.hasFlights || it.isWrapping || (!isEditing && it.isDropping) }

    /**
     * Marks the loop running and notifies the host through onDropping; never while detached or
     * with reduced motion.
     */
    private fun startIfNeeded() {
        if (attached && !linkRunning && !reduceMotion && needsFrames) {
            linkRunning = true
            onDropping()
        }
    }

    /**
     * Can stay true after linkRunning ends, while the final reframe's camera move is active.
     */
    fun wantsFrame(t: Double): Boolean = linkRunning || cameraMove?.isActive(t) == true || labelMove?.isActive(t) == true || lanes.any { it.move?.isActive(t) == true }
    fun step(timestamp: Double, targetTimestamp: Double) {
        lastStep = targetTimestamp
        // Editing gives no capacity; otherwise capacity passes down the lanes until one blocks
        // following drops, so earlier lanes land first.
        var remainingCapacity = !isEditing
        lanes.forEach { lane ->
            if (lane.isMoving) {
                if (lane.advance(targetTimestamp, remainingCapacity)) onLanded(lane.denomination.isCoin)
                if (lane.blocksFollowingDrops) remainingCapacity = false
            }
        }
        onFrameProbe?.invoke(timestamp, lanes.any { it.isWrapping })
        // Once no note lane is dropping, the piles spread out over one camera duration; at t 5.0
        // the rearrangement ends at 5.42.
        if (awaitingNoteLanding && lanes.none { !it.denomination.isCoin && it.isDropping }) {
            awaitingNoteLanding = false
            arrangePiles(targets, animated = true, targetTimestamp)
            rearrangementEnds = cameraDuration + targetTimestamp
        }
        updateBundleLabel()
        // Settles only with no lane activity and the rearrangement over; it then reframes without
        // the 99 cap and reports totals.
        if (!needsFrames && targetTimestamp >= rearrangementEnds) {
            settleTime = targetTimestamp
            stop()
            frameCamera(targets, animated = true, dropping = false, now = targetTimestamp)
            announceSettledCounts()
        }
    }

    /**
     * Detaching stops the loop; reattaching resumes it only if lanes still need frames.
     */
    fun attach(value: Boolean) { attached = value; if (!value) stop() else startIfNeeded() }

    /**
     * Reports parked bundles, loose notes summed over note lanes, and settled coins; each is 0
     * without a matching lane.
     */
    private fun announceSettledCounts() {
        val bundled = lanes.firstOrNull { it.canBundle }?.parkedBundles ?: 0L
        val loose = lanes.filterNot { it.denomination.isCoin }.sumOf { it.looseCount(it.settled) }
        val coins = lanes.filter { it.denomination.isCoin }.sumOf { it.settled }
        onSettled(bundled, loose, coins)
    }

    private fun updateBundleLabel() {
        val value = lanes.firstOrNull { it.canBundle }?.parkedBundles ?: 0L
        if (value == displayedBundles) return
        displayedBundles = value
    }

    private data class Placement(val lane: BanknoteLane, val point: BPoint, val scale: Double, val angle: Double)

    companion object {
        val designWidth = 360.0
        val designHeight = 252.0
        const val cameraDuration = 0.42
        const val largestPileScale = 2.27
        const val maxZoom = 1.38
        const val maxCoinZoom = 2.0
        private const val flightHeadroom = 4.0
        private val pileScatter = listOf(BPoint(-22.0, -17.0), BPoint(18.0, -7.0), BPoint(-28.0, 2.0), BPoint(9.0, 14.0), BPoint(25.0, 21.0), BPoint(34.0, -18.0), BPoint(-12.0, 25.0), BPoint(-38.0, 17.0), BPoint(2.0, -24.0))
        private val emptyFocus = BRect(60.0, 80.0, 224.0, 100.0)
        // Texture resolution covering the largest zoom at 3x density.
        val noteTextureScale = ceil(largestPileScale * maxZoom * 3.0)
        /**
         * Notes: ceil(2.27 * 1.38 * 3) = 10; coins: ceil(2.0 * 3) = 6.
         */
        val coinTextureScale = ceil(maxCoinZoom * 3.0)
    }
}
