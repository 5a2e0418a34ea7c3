/*
 * Collects frame intervals between begin and finish and logs their spread plus the sound counts
 * over that span.
 */
package com.pridavio.monaura.feature.transaction.banknote

import android.util.Log
import java.util.Locale

/**
 * 記錄幀間隔（毫秒），結束時輸出中位數、p95、最大值、慢幀（≥ 1.5 倍中位數）
 * 以及期間播放的紙張／硬幣音效次數。
 */
internal class FrameProbe {
private var previous: Double? = null
private val intervals = ArrayList<Double>()
private var soundBaseline = 0 to 0

fun begin() {
intervals.clear()
previous = null
// finish subtracts this baseline, so only sounds played during this run are reported.
soundBaseline = BanknoteStackSound.paperCount to BanknoteStackSound.coinCount
}

fun record(timestamp: Double) {
// Timestamps are in seconds, and intervals are stored in milliseconds.
previous?.let { intervals.add((timestamp - it) * 1000) }
previous = timestamp
}

fun finish(paper: Int, coin: Int) {
if (intervals.isEmpty()) return
val sorted = intervals.sorted()
// Example: 21 intervals gives index (20 * 0.95).toInt() = 19.
val p95 = sorted[((sorted.size - 1) * 0.95).toInt()]
val median = sorted[sorted.size / 2]
// These are indices into the unsorted list, so they mark frame positions.
val slow = intervals.indices.filter { intervals[it] >= 1.5 * median }
Log.i(
"BanknoteStage",
"n=%d, median=%.2fms, p95=%.2fms, max=%.2fms, slow(≥1.5×)=%d at %s, paperSounds=%d, coinSounds=%d".format(
Locale.ROOT,
sorted.size,
median,
p95,
sorted.last(),
slow.size,
slow.take(8),
paper - soundBaseline.first,
coin - soundBaseline.second,
),
)
}
}
