/*
 * Plays short paper and coin clips from assets through one shared SoundPool. prepare must run
 * first: it builds the pool once, estimates each clip's length from its WAV header, starts loading
 * the clip, and records a Track, while load-complete callbacks add sample ids to loaded. play then
 * chooses a random loaded track of the requested kind, skipping clips still sounding and the last
 * one played of that kind. It marks a Voice slot busy for the clip's estimated length. All
 * selection state lives in this singleton, and only loaded is accessed under synchronized.
 */
package com.pridavio.monaura.feature.transaction.banknote

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 互動紙鈔落下音效：以 SoundPool 播放 assets/cash-sounds 裡的紙張摩擦聲與硬幣落桌聲。
 *
 * 同時最多 3 個 voice（其中硬幣最多 2 個），兩次播放之間至少間隔 120ms，
 * 並略過正在播放的片段與同類上一次播放的片段。
 * 尊重裝置靜音：只在鈴聲模式為一般時播放，靜音／震動時不發出聲音。
 */
object BanknoteStackSound {
    private const val MAX_VOICES = 3
    private const val MAX_COIN_VOICES = 2
    private const val MINIMUM_GAP_MS = 120L

    private const val COIN_VOLUME = 0.55f

    /**
     * id is the SoundPool sample id; index is the zero-based position within its kind, compared
     * against lastPaper/lastCoin to avoid an immediate repeat.
     */
    private class Track(
        val id: Int,
        val durationMs: Long,
        val coin: Boolean,
        val index: Int,
    )

    /**
     * Tracks when a started clip should end, in uptimeMillis; a slot with busyUntil <= now counts
     * as free.
     */
    private class Voice(
        var busyUntil: Long = 0L,
        var coin: Boolean = false,
        var track: Track? = null,
    )

    private var pool: SoundPool? = null
    private var audio: AudioManager? = null
    private val loaded = mutableSetOf<Int>()
    private val tracks = mutableListOf<Track>()
    private val voices = MutableList(MAX_VOICES) { Voice() }
    /**
     * These hold Track.index values, not sample ids.
     */
    private var lastPaper: Int? = null
    private var lastCoin: Int? = null
    private var lastSound = 0L

    /** 已播放的紙張／硬幣音效次數，供 FrameProbe 統計。 */
    var paperCount = 0
        private set
    var coinCount = 0
        private set
    var enabled = true

    fun prepare(context: Context) {
        // Returning early on repeat calls keeps tracks from being added twice.
        if (pool != null) return
        val appContext = context.applicationContext
        audio = appContext.getSystemService(AudioManager::class.java)
        val soundPool = SoundPool.Builder()
            .setMaxStreams(MAX_VOICES)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        // Status 0 means success, and play only picks ids in loaded, so failed or still-loading
        // samples never play.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) synchronized(loaded) { loaded.add(sampleId) }
        }
        pool = soundPool
        listOf(
            Triple("bill-rustle", 5, false),
            Triple("coin-table", 4, true),
        ).forEach { (kind, count, coin) ->
            for (index in 1..count) {
                val path = "cash-sounds/$kind-$index.wav"
                // A failure on one file is logged and skipped, and the other clips still load.
                runCatching {
                    val duration = appContext.assets.open(path).use { input ->
                        val header = ByteArray(512)
                        var read = 0
                        // read may return fewer bytes than asked, so this loops until 512 bytes
                        // are read or the stream ends; a short file gives a shorter array.
                        while (read < header.size) {
                            val count = input.read(header, read, header.size - read)
                            if (count < 0) break
                            read += count
                        }
                        wavDurationMs(header.copyOf(read))
                    }
                    val id = appContext.assets.openFd(path).use { file ->
                        soundPool.load(file, 1)
                    }
                    tracks.add(Track(id, duration, coin, index - 1))
                }.onFailure { error ->
                    Log.e("BanknoteStack", "❌ 落钞音效加载失败 $kind-$index", error)
                }
            }
        }
    }

    fun playPaper() = play(coin = false)
    fun playCoin() = play(coin = true)

    private fun play(coin: Boolean) {
        val soundPool = pool ?: return
        if (!enabled) return
        val audioManager = audio ?: return
        // In silent or vibrate mode nothing plays and no counter or timestamp changes.
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return

        val now = SystemClock.uptimeMillis()
        val active = voices.filter { it.busyUntil > now }
        // Example: last sound at 1000 ms and now 1100 ms gives a 100 ms gap, below 120, so the
        // call is dropped even with free voices.
        if (active.size >= MAX_VOICES || now - lastSound < MINIMUM_GAP_MS) return
        if (coin && active.count { it.coin } >= MAX_COIN_VOICES) return

        val busyTracks = active.mapNotNull { it.track }.toSet()
        val last = if (coin) lastCoin else lastPaper
        fun ready(candidate: Collection<Track>) = candidate.filter { track ->
            track !in busyTracks &&
                track.index != last &&
                synchronized(loaded) { track.id in loaded }
        }
        // If every track of this kind is busy, just played or not loaded, nothing plays.
        val selected = ready(tracks.filter { it.coin == coin }).randomOrNull() ?: return
        // The active.size check above leaves at least one of the three slots free, so this finds
        // one.
        val voice = voices.firstOrNull { it.busyUntil <= now } ?: return
        val volume = if (coin) COIN_VOLUME else 1f
        val playing = soundPool.play(selected.id, volume, volume, 1, 0, 1f)
        // SoundPool.play returns 0 on failure; state is left untouched, so the next call is not
        // held back by the gap.
        if (playing == 0) return

        // If the duration estimate is 0, the slot is free again at once.
        voice.busyUntil = now + selected.durationMs
        voice.coin = coin
        voice.track = selected
        lastSound = now
        if (coin) {
            lastCoin = selected.index
            coinCount++
        } else {
            lastPaper = selected.index
            paperCount++
        }
    }

    /** 由 WAV 標頭的 byte rate（偏移 28）與 data 區塊大小估算長度（毫秒）。 */
    internal fun wavDurationMs(header: ByteArray): Long {
        val wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        // The byte rate sits at offset 28 of a canonical WAV header; a header shorter than 32
        // bytes throws here, which prepare's runCatching catches.
        val byteRate = wav.getInt(28).toLong()
        // Chunks start after the 12-byte RIFF header.
        var offset = 12
        while (offset + 8 <= header.size) {
            val tag = String(header, offset, 4, Charsets.US_ASCII)
            val size = wav.getInt(offset + 4).toLong() and 0xffffffffL
            // Example: byteRate 88200 and a data size of 176400 give 176400 * 1000 / 88200 = 2000
            // ms.
            if (tag == "data") return if (byteRate > 0L) size * 1000L / byteRate else 0L
            // Chunks are padded to an even length, so a 17-byte chunk advances 8 + 17 + 1 = 26
            // bytes.
            offset += 8 + size.toInt() + (size.toInt() and 1)
        }
        return 0L
    }
}
