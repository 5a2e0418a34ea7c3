/*
 * Animates one denomination's pile. add raises the target count, and each advance call lands
 * finished flights, launches the next one and poses flights and bundle wraps, while launched,
 * settled and target track delivery. On a bundling lane, a landing that ends on a multiple of 100
 * starts a Wrapping that carries the full pile to the shelf. updateRestingPiles rebuilds the loose
 * pile, parked bundles and resting coins whenever the counts change. arrange lays out the whole
 * lane, optionally through a BMove, and presentedPosition and presentedTransform read that move
 * back by time.
 */
package com.pridavio.monaura.feature.transaction.banknote

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * 1つの額面分の紙幣スタック描画状態。
 *
 * 散らばった粒子ではなく、積み重なった1つの塊として見せるため、実際の絵柄を持つ
 * [BanknotePile] でスタック全体の位置・角度・厚みを管理する。
 */
internal class BanknoteLane(
    val denomination: BanknoteStackDenomination,
    val zIndex: Int,
    bundles: Boolean,
    /** 硬貨の幅と高さ。当たり判定の大きさに使う。 */
    val coinSize: Pair<Double, Double>,
) {
    /**
     * Coins never bundle whatever the flag says, so every count check below uses the raw count for
     * them.
     */
    val canBundle: Boolean = bundles && !denomination.isCoin

    /** 描画・当たり判定で共通に使う底線。 */
    var position: BPoint = BPoint.zero
    var transform: BAffine = BAffine.identity

    private val base: BPoint = BPoint(0.0, BASELINE)

    /** 100枚未満の断片が寝るスタック。100枚目の瞬間にwrapへ譲って隠れる。 */
    val loose: BanknotePile? = if (denomination.isCoin) null else BanknotePile().apply { hidden = true }

    /** 積まれて静止している硬貨の位置。 */
    val restingCoins: MutableList<BPoint> = mutableListOf()

    /** 束にできる額面だけ、100枚ごとの束が“棚”へ独立して並ぶ。 */
    val bundles: List<BanknotePile> =
        (0 until if (canBundle) MAX_VISIBLE_BUNDLES else 0).map { index ->
            BanknotePile().apply {
                hidden = true
                position = bundleOrigin(index.toLong())
                scale = SHELF_SCALE
                // This is the depth, wrap and spread a Wrapping reaches at its end, so a finished
                // wrap and a parked bundle look alike and updateRestingPiles only toggles hidden.
                update(depth = 21.0, wrap = 1.0, topNote = 100, spread = 0.18)
            }
        }

    /** 次の配置変更が現在の移動からつながるように残す遷移。 */
    var move: BMove? = null
    /**
     * Unlike move, this keeps the last animated BMove after a non-animated arrange clears move.
     */
    var lastMove: BMove? = null
        private set

    // 離陸した枚数と着陸した枚数を分ける。
    var launched: Long = 0
        /**
         * Stays between settled and target, because launch never adds more than the outstanding
         * notes.
         */
        private set

    /** 着陸済みの枚数。 */
    var settled: Long = 0
        private set

    /** 最終的に積まれる枚数。 */
    var target: Long = 0
        private set

    /** 残りを約12回のフライトで届けるための、1フライトあたりの最大枚数。 */
    private var notesPerFlight: Long = 1

    /** 離陸から着陸の間だけ生きるフライト。 */
    class Flight(
        val start: Double,
        val endCount: Long,
        val drift: Double,
        val serial: Long,
    ) {
        /** 現在の描画姿勢。 */
        var pose: PaperPose = PaperPose(0.0, 0.0, BAffine.identity, 0.0, 0.12, 0.62, 0.42)
    }

    /** 100枚の束を棚へ運ぶ途中のアニメーション。 */
    class Wrapping(
        val stack: BanknotePile,
        val start: Double,
        val bundleIndex: Long,
        val serial: Long,
    )

    /**
     * Kept in launch order, so the landing loop in advance only ever inspects the first entry.
     */
    val flights: MutableList<Flight> = mutableListOf()

    val wraps: MutableList<Wrapping> = mutableListOf()

    val isMoving: Boolean get() = settled < target || wraps.isNotEmpty()

    /** 着陸待ちがある間はtrue。 */
    val isDropping: Boolean get() = settled < target

    /** 着陸待ちの間、後続のドロップを止める。硬貨は最初の1枚が見えたら止めない。 */
    val blocksFollowingDrops: Boolean get() = isDropping && (!denomination.isCoin || !coinHasAppeared)

    val isWrapping: Boolean get() = wraps.isNotEmpty()

    val hasFlights: Boolean get() = !flights.isEmpty()

    val hasVisibleFlights: Boolean get() = flights.any { it.pose.opacity > 0 }

    val paperDepth: Double get() = depth(looseCount(settled))

    /**
     * Bundles still travelling in a wrap are not parked yet; for example, 200 settled with one
     * wrap running gives 1.
     */
    val parkedBundles: Long get() = if (canBundle) settled / 100 - wraps.size else 0L

    /** 着陸待ちのフライトもwrapも落とし、空の状態へ戻す。 */
    fun unmount() {
        // Clears flights, wraps and all counts; position and transform are kept and only the
        // pending move is dropped.
        showRestingCount(0)
        move = null
    }

    /** 時刻 [t] に見えている位置。移動中なら移動の途中位置を返す。 */
    fun presentedPosition(t: Double): BPoint =
        move?.takeIf { it.isActive(t) }?.position(t) ?: position

    /** 時刻 [t] に見えている変形。移動中なら移動の途中の変形を返す。 */
    fun presentedTransform(t: Double): BAffine =
        move?.takeIf { it.isActive(t) }?.transform(t) ?: transform

    /**
     * レーン全体の位置・倍率・角度を決める。変化が無ければ何もしない。
     * @param animated trueなら現在見えている状態から移動する
     */
    fun arrange(point: BPoint, scale: Double, angle: Double, animated: Boolean, now: Double, delay: Double = 0.0) {
        val value = BAffine.rotationScale(angle, scale)
        // A repeated request for the same layout leaves a running move untouched.
        if (point == position && value == transform) return
        // Captured before position and transform are overwritten, so an interrupted move restarts
        // from where the lane is drawn now instead of jumping.
        val from = presentedPosition(now)
        val facing = presentedTransform(now)
        this.position = point
        this.transform = value
        if (animated) {
            move = BMove(now, delay, 0.39, from, facing, point, value).also { lastMove = it }
        } else {
            move = null
        }
    }

    private var nextLaunch: Double = 0.0

    /** 目標枚数を [count] へ引き上げ、残りに応じてフライトの大きさを決める。 */
    fun add(count: Long, time: Double) {
        // Lower or equal counts are ignored, so the target only grows.
        if (count <= target) return
        // A new batch on an idle lane must show its first coin again before blocksFollowingDrops
        // releases.
        if (!isDropping) coinHasAppeared = false
        // With nothing left to launch, the first flight of the new batch waits until at least
        // time.
        if (launched == target) nextLaunch = maxOf(nextLaunch, time)
        target = count
        // This is the ceiling of the outstanding notes over 12; for example, count 30 with nothing
        // launched gives (30 + 11) / 12 = 3.
        notesPerFlight = maxOf(1L, (count - launched + 11) / 12)
    }

    private var coinHasAppeared = false

    /** 100枚単位の束を除いた、下に寝ている枚数。 */
    fun looseCount(count: Long): Long = if (canBundle) count % 100 else count

    /** アニメーション無しで [count] 枚の静止状態にする。 */
    fun showRestingCount(count: Long) {
        // In-flight notes and wraps are dropped without landing, and settled jumps straight to
        // count.
        flights.clear()
        wraps.clear()
        settled = count
        launched = count
        target = count
        nextLaunch = 0.0
        coinHasAppeared = false
        updateRestingPiles()
    }

    /**
     * 1フレーム進める。
     * @return このフレームで着陸したフライトがあればtrue
     */
    fun advance(now: Double, canLaunch: Boolean): Boolean {
        var changed = false
        // Several flights can land in one frame after a long gap; each pass settles the oldest
        // one.
        while (flights.isNotEmpty() && now - flights.first().start >= FLIGHT_DURATION) {
            settled = flights.removeAt(0).endCount
            if (denomination.isCoin) coinHasAppeared = true
            // Only a flight that ends exactly on a hundred starts a wrap, and launch caps every
            // flight at the room left before the next hundred so that value is hit.
            if (canBundle && settled % 100 == 0L) {
                beginWrapping(now)
            }
            updateRestingPiles()
            changed = true
        }
        if (canLaunch && launched < target && now >= nextLaunch) {
            val goal = target
            // 2束以上残っているときは、手前の束まで一気に進める。
            if (canBundle && goal - settled > 2 * 100L) {
                showRestingCount((goal / 100L - 1L) * 100L + looseCount(settled))
                add(goal, now)
            }
            launch(now)
        }
        // Placing after launch gives a new flight its pose in the same frame.
        flights.forEach { place(it, now) }
        // Once a wrap ends, updateRestingPiles counts its bundle as parked.
        while (wraps.isNotEmpty() && now - wraps.first().start >= WRAP_DURATION) {
            wraps.removeAt(0)
            updateRestingPiles()
        }
        wraps.forEach { place(it, now) }
        return changed
    }

    private fun launch(now: Double) {
        val outstanding = target - launched
        // For example, launched 84 with 21 notes per flight leaves room 16, so this flight ends at
        // 100 and wraps on landing.
        val room = if (canBundle) 100 - looseCount(launched) else outstanding
        launched += minOf(outstanding, notesPerFlight, room)
        flights += Flight(now, launched, ((launched % 3) - 1).toDouble(), nextSerial())
        // advance starts at most one flight per call, and launches are at least LAUNCH_SPACING
        // apart.
        nextLaunch = now + LAUNCH_SPACING
    }

    private fun place(flight: Flight, now: Double) {
        val elapsed = now - flight.start
        // Because remaining runs from 1 down to 0, every offset scaled by it vanishes on landing.
        val progress = min(1.0, elapsed / FLIGHT_DURATION)
        val fall = 1 - (1 - progress).pow(1.85)
        val remaining = 1 - fall
        if (denomination.isCoin) {
            // Coins past the fifth all land on the top slot.
            val point = coinPosition(minOf(flight.endCount - 1, COIN_LAYERS - 1L).toInt())
            val opacity = min(1.0, progress * 11)
            val arc = fall * PI
            flight.pose = PaperPose(
                point.x + (22 + flight.drift * 9) * remaining,
                point.y - COIN_DROP * remaining - 3 * sin(arc),
                BAffine.rotation(0.75 * remaining).scaledBy(remaining * 0.12 + 1, 1 - sin(arc) * 0.4),
                opacity,
                0.25,
                2.0,
                1.7,
            )
            // Lets blocksFollowingDrops release before the coin has landed.
            if (opacity > 0.0) coinHasAppeared = true
            return
        }
        // Maps the end count into 1 to 100, so endCount 100 gives the top of a full pile and not
        // 0.
        val count = if (canBundle) (flight.endCount - 1) % 100 + 1 else flight.endCount
        val (offset, tilt) = BanknoteProjection.landingPose(count)
        // depth(count) is 0 for the first note and BUNDLE_DEPTH for the 100th, so each note lands
        // on top of the pile.
        val landingY = base.y - 21.0 - depth(count)
        val arc = sin(fall * PI)
        flight.pose = PaperPose(
            base.x + offset - (12 + flight.drift * 1.1) * remaining,
            landingY - (flight.drift * 1.2 + NOTE_DROP) * remaining,
            BAffine.rotation((flight.drift * 0.018 + 0.1) * remaining + tilt)
                .scaledBy(1 - 0.035 * remaining, 1 + 0.18 * remaining + arc * 0.08),
            min(1.0, progress * 12),
            0.12,
            1.8 * remaining + 0.62,
            remaining * 2.4 + 0.42,
        )
    }

    private fun beginWrapping(active: Double) {
        // bundleIndex is the bundle just completed; for example, 300 settled gives index 2.
        wraps += Wrapping(
            stack = BanknotePile(),
            start = active,
            bundleIndex = settled / 100 - 1,
            serial = nextSerial(),
        )
    }

    private fun place(wrap: Wrapping, now: Double) {
        val elapsed = now - wrap.start
        val progress = min(1.0, elapsed / WRAP_DURATION)
        // The phases overlap: lift covers the first 23%, slide runs from 12% to 40%, and glide
        // runs from 36% to the end.
        val lift = min(1.0, progress / 0.23)
        val slide = min(1.0, max(0.0, (progress - 0.12) / 0.28))
        val glide = min(1.0, max(0.0, (progress - 0.36) / 0.64))
        val height = depth(100) - BUNDLE_DEPTH
        val rawDepth = height * (1.0 - lift) + BUNDLE_DEPTH
        val from = looseOrigin(rawDepth)
        val smooth = glide * glide * (3 - glide * 2)
        // Uses the target position and transform, not the presented move, and is recomputed each
        // frame, so the start point follows layout changes.
        val offset = transform.apply(BPoint(
            from.x - base.x,
            from.y - base.y,
        ))
        val instantOrigin = BPoint(position.x + offset.x, position.y + offset.y)
        val to = bundleOrigin(wrap.bundleIndex)
        wrap.stack.scale = transform.a + ((SHELF_SCALE - transform.a) * smooth)
        wrap.stack.position = BPoint(
            instantOrigin.x + (to.x - instantOrigin.x) * smooth,
            instantOrigin.y + (to.y - instantOrigin.y) * smooth - 11 * sin(PI * smooth),
        )
        wrap.stack.update(
            depth = rawDepth,
            wrap = slide * slide * (3 - 2 * slide),
            topNote = 100,
            spread = 1.0 - (lift * (1 - BUNDLED_SPREAD)),
        )
    }

    private fun updateRestingPiles() {
        // On bundling lanes only the remainder after whole hundreds stays loose; for example, 230
        // leaves 30.
        val countInBox = looseCount(settled)
        loose?.let {
            // At an exact hundred the loose pile hides, because the full pile has passed to the
            // wrap.
            it.hidden = countInBox == 0L
            if (countInBox > 0L) {
                val margin = depth(countInBox)
                it.position = looseOrigin(margin)
                it.update(margin, wrap = 0.0, countInBox, spread = 1.0)
            }
        }
        bundles.forEachIndexed { i, bundle ->
            bundle.hidden = i >= parkedBundles
        }
        restingCoins.clear()
        if (denomination.isCoin) {
            this.restingCoins += (0 until minOf(countInBox, COIN_LAYERS.toLong())).map { coinPosition(it.toInt()) }
        }
    }

    /** [count] 枚が静止しているときの当たり判定。何も無ければnull。 */
    fun restingRect(count: Long): BRect? {
        if (denomination.isCoin) {
            return (count.coerceAtMost(COIN_LAYERS.toLong())).takeIf { it > 0 }?.let {
                BRect(
                    base.x - 8 - coinSize.first / 2,
                    base.y - ((it - 1) * 3.5) - coinSize.second / 2,
                    coinSize.first + 16,
                    base.y + coinSize.second / 2 - (base.y - ((it - 1) * 3.5) - coinSize.second / 2),
                )
            }
        }
        val pileCount = looseCount(count)
        // Exact hundreds give null here; their bundles are covered by shelfRect.
        if (pileCount <= 0) return null
        val peek = depth(pileCount)
        return BRect(base.x - 46.0 - 4, base.y - 42.0 - peek, 100.0, 42.0 + peek)
    }

    /** 棚は状態を持たず、countsから100枚単位で毎回数え直す。 */
    fun shelfRect(counts: Map<BanknoteStackDenomination, Long>): BRect? {
        if (!canBundle) return null
        // Counted from the map passed in rather than from settled, and capped at
        // MAX_VISIBLE_BUNDLES slots.
        return (minOf((counts[denomination] ?: 0L) / 100, MAX_VISIBLE_BUNDLES.toLong()).toInt())
            .takeIf { it > 0 }?.let { slots ->
                (0 until slots).fold(BRect.nullRect) { union, slot ->
                    val paint = bundleOrigin(slot.toLong())
                    union.union(BRect(paint.x, paint.y, 92 * SHELF_SCALE, (42 + BUNDLE_DEPTH) * SHELF_SCALE))
                }
            }
    }

    /** [index] 枚目の硬貨が積まれる位置。少しずつ左右へずらす。 */
    fun coinPosition(index: Int): BPoint = BPoint(
        x = (index * 13 % 5 - 2) * 4.0,
        y = base.y - (index * 3.5),
    )

    private fun looseOrigin(depth: Double): BPoint =
        BPoint(x = base.x - 46, y = base.y - 28 - 14 - depth)

    private fun bundleOrigin(index: Long): BPoint {
        // Each slot steps 4 right and 6 up, and index 2 and beyond share the third position.
        val step = minOf(index, 2L).toDouble()
        return BPoint(shelfOrigin.x + 4 * step, shelfOrigin.y - step * 6)
    }

    /**
     * Growth is sub-linear: depth(1) is 0, depth(100) is BUNDLE_DEPTH, and counts below 1 clamp to
     * 0.
     */
    private fun depth(count: Long): Double =
        BUNDLE_DEPTH * (max(0L, count - 1).toDouble() / 99).pow(0.8)

    companion object {
        const val BASELINE = 218.0
        private const val FLIGHT_DURATION = 0.49
        private const val WRAP_DURATION = 0.63
        private const val LAUNCH_SPACING = 0.053
        private const val COIN_DROP = 75.0
        private const val NOTE_DROP = 64.0
        private const val BUNDLE_DEPTH = 21.0
        private const val BUNDLED_SPREAD = 0.18
        const val SHELF_SCALE = 0.65
        const val MAX_VISIBLE_BUNDLES = 3
        const val COIN_LAYERS = 5

        val shelfOrigin = BPoint(306.0, 138.0)

        // Centred under the first shelf slot and placed 4 units below its bottom edge.
        val shelfLabelFrame: BRect = BRect(
            shelfOrigin.x + 92 * SHELF_SCALE / 2 - 46,
            shelfOrigin.y + (42 + BUNDLE_DEPTH) * SHELF_SCALE + 4,
            92.0,
            19.0,
        )

        // Shared by every lane, so serials never repeat across denominations; the first one issued
        // is 1.
        private var serials = 0L

        private fun nextSerial(): Long = ++serials
    }
}
